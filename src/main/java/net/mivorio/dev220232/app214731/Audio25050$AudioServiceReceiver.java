/*
 * Turns playback service broadcasts into updates on the Audio25050 list screen. State changes
 * redraw the rows, position changes move the seek bar and the elapsed time label, and errors show
 * their message as the status text. The receiver reads and writes the activity's package-visible
 * fields directly, so each view it touches is null-checked. It only acts while the service holds
 * this screen's playlist.
 */
package net.mivorio.dev220232.app214731;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Audio25050$AudioServiceReceiver extends BroadcastReceiver {
    final Audio25050 activity;

    public Audio25050$AudioServiceReceiver(Audio25050 audio) {
        activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Ignore broadcasts unless the service is playing this screen's playlist.
        if (!activity.isPlayingPlaylist()) {
            return;
        }

        if ("net.mivorio.dev220232.app214731.broadcast.STATE_CHANGED".equals(action)) {
            // Redrawing lets each row pick up the service's new state. The adapter stays null
            // until restoreListPosition first sets one.
            final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

        } else if ("net.mivorio.dev220232.app214731.broadcast.POSITION_CHANGED".equals(action)) {
            if (activity.seekBar != null) {
                // A missing extra gives 0, so the bar goes back to the start instead of keeping
                // its old value.
                final int seekPosition = intent.getIntExtra("net.mivorio.dev220232.app214731.extra.SEEK_POSITION", 0);
                activity.seekBar.setProgress(seekPosition);
                // The label is found once and cached on the activity, and updateCurrentTimeView
                // shares that same field.
                if (activity.currentTimeView == null) {
                    activity.currentTimeView = (TextView) activity.findViewById(R.id.time_current);
                }
                if (activity.currentTimeView != null) {
                    activity.currentTimeView.setText(ProgressFormatter.formatTime(seekPosition));
                }
            }

        } else if ("net.mivorio.dev220232.app214731.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Nothing to update here.

        } else if ("net.mivorio.dev220232.app214731.broadcast.TRACK_CHANGED".equals(action)) {
            // Nothing to update here.

        } else if ("net.mivorio.dev220232.app214731.broadcast.ERROR".equals(action)) {
            // A broadcast without a message leaves the current status text as it is.
            final String error = intent.getStringExtra("net.mivorio.dev220232.app214731.extra.ERROR_MESSAGE");
            if (error != null) {
                activity.setStatusText(error);
            }

        }
    }
}
