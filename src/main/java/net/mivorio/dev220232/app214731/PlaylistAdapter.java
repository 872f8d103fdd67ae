/*
 * Adapts a Playlist to list rows, reusing convertView when given and otherwise inflating the
 * activity's rowLayout. setPlaylist swaps the source and notifies the list so it redraws. Each row
 * shows the track's title and description, and its mark view is visible only on the playlist's
 * current index.
 */
package net.mivorio.dev220232.app214731;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/** One row per track of a board's playlist, from the board's row layout; the current track is marked. */
public final class PlaylistAdapter extends BaseAdapter {
    private final Activity activity;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Activity activity, Playlist playlist, int rowLayout) {
        this.activity = activity;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null playlist shows as an empty list instead of throwing.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public Object getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids shift when the playlist changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old text and mark until the lines below overwrite all three.
        View row = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(rowLayout, parent, false);
        // This relies on a non-null playlist and a valid position; a list asks only for positions
        // below getCount, which uses the same size.
        AudioItem item = playlist.getItem(position);
        ((TextView) row.findViewById(R.id.item_title)).setText(item.getTitle());
        ((TextView) row.findViewById(R.id.item_description)).setText(item.getDescription());
        // INVISIBLE rather than GONE keeps the mark's space, so every row keeps the same layout.
        row.findViewById(R.id.item_mark).setVisibility(
                playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
        return row;
    }
}
