/*
 * Turns playback-service broadcasts into updates of the activity's views, but only while the bound
 * service holds the same playlist as the activity; otherwise every action is ignored.
 * STATE_CHANGED redraws the list, POSITION_CHANGED moves the seek bar and the elapsed time,
 * NOW_PLAYING_TEXT_CHANGED calls the now-playing hook, and ERROR shows its message as the status
 * text.
 */
package net.mivorio.dev220232.app214731;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio25051$AudioServiceReceiver extends BroadcastReceiver {
    final Audio25051 activity;

    public Audio25051$AudioServiceReceiver(Audio25051 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        BaseAdapter adapter = null;
        if (activity.isServicePlayingPlaylist()) {
            if ("net.mivorio.dev220232.app214731.broadcast.STATE_CHANGED".equals(action)) {
                adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev220232.app214731.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar if it is visible.
                if (activity.seekBar != null) {
                    // The extra defaults to 0, so a broadcast without it sets the bar to 0 and
                    // shows the formatted zero position.
                    int progress = intent.getIntExtra("net.mivorio.dev220232.app214731.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(progress);
                    Audio25051.setTimeCurrentText(activity, Audio25051.formatPosition(progress));
                } else {
                    Audio25051.shouldUpdatePlayerViews();
                }
            } else if ("net.mivorio.dev220232.app214731.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Audio25051.shouldUpdateNowPlayingText();
            } else if (!"net.mivorio.dev220232.app214731.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev220232.app214731.broadcast.ERROR".equals(action)) {
                // Only an ERROR action reaches this branch, because an ERROR action can't also be
                // TRACK_CHANGED. A missing message leaves the previous status text in place.
                String errorMsg = intent.getStringExtra("net.mivorio.dev220232.app214731.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    Audio25051.setStatusTextOf(activity, errorMsg);
                }
            }
        }
    }
}
