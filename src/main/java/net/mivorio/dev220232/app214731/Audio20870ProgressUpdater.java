/*
 * A self-rescheduling runnable that updates Audio20870's seek bar and time from the playback
 * service.
 */
package net.mivorio.dev220232.app214731;

/** Shows the playing position on Audio20870's seek bar and time, once a second while playing. */
final class Audio20870ProgressUpdater implements Runnable {
    final Audio20870 activity;

    Audio20870ProgressUpdater(Audio20870 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // With no service bound, nothing is updated and the loop stops.
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int position = activity.audioService.getPosition();
                activity.seekBar.setProgress(position);
                Audio20870.setCurrentTimeText(activity, ProgressFormatter.formatTime(position));
                if (activity.audioService.isPlaying()) {
                    // Reposts the activity's progressUpdater field rather than this object. Once
                    // playback stops, nothing reposts it, so a later post must start the loop
                    // again.
                    activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
                }
            } else {
                // With no seek bar yet, the board's static updateSeekBar is called instead.
                Audio20870.updateSeekBar();
            }
        }
    }
}
