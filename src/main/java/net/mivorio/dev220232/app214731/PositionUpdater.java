/*
 * Each run reads the service's position, moves the seek bar to it and writes it as text. While the
 * service still plays, the run posts itself on the seek bar again a second later, so pausing ends
 * the chain.
 */
package net.mivorio.dev220232.app214731;

import android.widget.TextView;

/** Shows the playing position on Audio21056's seek bar and time, once a second while playing. */
final class PositionUpdater implements Runnable {
    final Audio21056 activity;

    PositionUpdater(Audio21056 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.audioService != null && activity.seekBar != null) {
            int position = activity.audioService.getPosition();
            activity.seekBar.setProgress(position);
            if (activity.timeCurrentView == null) {
                // Looked up on first use and then kept in the activity.
                activity.timeCurrentView = (TextView) activity.findViewById(R.id.time_current);
            }
            activity.timeCurrentView.setText(ProgressFormatter.formatTime(position));
            if (activity.audioService.isPlaying()) {
                // Reposts whatever the activity's positionUpdater field holds; a position of 75000
                // ms shows as 1:15.
                activity.seekBar.postDelayed(activity.positionUpdater, 1000L);
            }
        }
    }
}
