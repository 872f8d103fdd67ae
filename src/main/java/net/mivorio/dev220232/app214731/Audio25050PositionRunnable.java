/*
 * Copies the playback position into the seek bar and the current-time label, and keeps itself
 * running once a second while the service plays. It does nothing without a service, and falls back
 * to Audio25050.updateSeekBar when no seek bar exists yet.
 */
package net.mivorio.dev220232.app214731;

final class Audio25050PositionRunnable implements Runnable {

    final Audio25050 activity;

    Audio25050PositionRunnable(Audio25050 activity) {
        this.activity = activity;
    }


    @Override
    public final void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int position = activity.audioService.getPosition();
                // -1 means no position is available; the label then shows "0:00" instead of a
                // formatted time.
                if (position != -1) {
                    activity.seekBar.setProgress(position);
                    activity.updateCurrentTimeView(ProgressFormatter.formatTime(position));
                } else {
                    activity.seekBar.setProgress(position);
                    activity.updateCurrentTimeView("0:00");
                }
                if (activity.audioService.isPlaying()) {
                    // Reposts the activity's positionUpdater rather than this object, and only
                    // while playing, so the loop stops once playback pauses or stops.
                    activity.seekBar.postDelayed(activity.positionUpdater, 1000L);
                }
            } else {
                Audio25050.updateSeekBar();
            }
        }
    }
}
