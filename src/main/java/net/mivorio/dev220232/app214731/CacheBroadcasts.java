/*
 * Shared by the boards' cache receivers. filter lists the nine actions the cache service sends.
 * onReceive turns any of them into a redraw, and into playback when a track downloaded with
 * AUTOPLAY is still in the board's playlist.
 */
package net.mivorio.dev220232.app214731;

import android.app.ListActivity;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.BaseAdapter;

/** What a board does with the download cache's broadcasts, in its AudioCacheServiceReceiver. */
final class CacheBroadcasts {
    private static final String PREFIX = "net.mivorio.dev220232.app214731.AudioCache.broadcast.";
    private static final String EXTRA = "net.mivorio.dev220232.app214731.extra.";

    private CacheBroadcasts() {
    }

    /** The cache service's broadcasts, for a board's AudioCacheServiceReceiver. */
    static IntentFilter filter() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
            "DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR"}) {
            filter.addAction(PREFIX + action);
        }
        // Listed so that broadcasts carrying CATEGORY_DEFAULT still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * Redraws the board's list, and plays from its file a track that was downloaded to be played.
     * Returns true when a cache file was loaded, after which the board syncs its entries.
     */
    static boolean onReceive(ListActivity board, Playlist playlist, AudioService service, Intent intent) {
        String action = intent.getAction();
        // A file already in the cache is handled the same as a fresh download.
        boolean downloaded = (PREFIX + "DOWNLOADED").equals(action) || (PREFIX + "ALREADY_IN_CACHE").equals(action);
        // Maps the downloaded uri back to its track; -1 without a playlist or when the track is no
        // longer in it.
        int index = playlist == null ? -1 : playlist.indexOfUri(intent.getStringExtra(EXTRA + "FROM_URI"));
        if (downloaded && intent.getBooleanExtra(EXTRA + "AUTOPLAY", false) && service != null && index != -1) {
            // The service gets the board's playlist first, so TRACK_INDEX refers to it; FROM_URI
            // then carries TO_PATH, the local file, as the source to play.
            service.setPlaylist(playlist);
            service.notifyPlaylistChanged();
            board.startService(new Intent("net.mivorio.dev220232.app214731.soundboard.action.URL")
                    .putExtra(EXTRA + "TRACK_INDEX", index)
                    .putExtra(EXTRA + "FROM_URI", intent.getStringExtra(EXTRA + "TO_PATH")));
        }
        BaseAdapter adapter = (BaseAdapter) board.getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        return (PREFIX + "LOADED").equals(action);
    }
}
