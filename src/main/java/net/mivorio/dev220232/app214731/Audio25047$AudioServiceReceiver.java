/*
 * Keeps the activity's list, seek bar, elapsed time and status line in step with the audio
 * service's broadcasts. It acts only while the service holds the activity's own playlist, as
 * isPlaylistPlaying reports. A state change redraws every row through the adapter, a position
 * change moves the seek bar and writes the same value as formatted time, and an error message,
 * when present, becomes the status text.
 */
package net.mivorio.dev220232.app214731;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Handles broadcasts from the audio service.
 */
public class Audio25047$AudioServiceReceiver extends BroadcastReceiver {
    final Audio25047 activity;
    
    public Audio25047$AudioServiceReceiver(Audio25047 activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        if (activity.isPlaylistPlaying()) {
            if ("net.mivorio.dev220232.app214731.broadcast.STATE_CHANGED".equals(action)) {
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev220232.app214731.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.progressBar != null) {
                    // A missing extra reads as 0, so the bar and the time text go back to the
                    // start instead of keeping the last value.
                    int pos = intent.getIntExtra("net.mivorio.dev220232.app214731.extra.SEEK_POSITION", 0);
                    activity.progressBar.setProgress(pos);
                    Audio25047.setTimeText(activity, Audio25047.formatPosition(pos));
                }
            }
            else if ("net.mivorio.dev220232.app214731.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if (!"net.mivorio.dev220232.app214731.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev220232.app214731.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("net.mivorio.dev220232.app214731.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    Audio25047.showStatusText(activity, errorText);
                }
            }
        }
    }
}
