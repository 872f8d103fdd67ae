/*
 * Updates the seek bar and time text from the service's position each time it runs. It reposts the
 * activity's update runnable one second later while the service is playing, so the updates stop
 * once playback stops.
 */
package net.mivorio.dev220232.app214731;

final class ProgressUpdateRunnable2 implements Runnable {

    final Audio21580 activity;

    ProgressUpdateRunnable2(final Audio21580 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if(activity.audioService != null) {
            if(activity.seekBar != null) {
                final int pos = activity.audioService.getPosition();
                // A position of -1 means none is known; ProgressBar.setProgress clamps it into
                // range and the text shows 0:00.
                if(pos != -1) {
                    activity.seekBar.setProgress(pos);
                    activity.setTimeText(ProgressFormatter.formatTime(pos));
                }
                else {
                    activity.seekBar.setProgress(pos);
                    activity.setTimeText("0:00");
                }
                if(activity.audioService.isPlaying()) {
                    // It posts activity.updateRunnable rather than this instance, so the loop
                    // continues only if that field refers to a runnable like this one.
                    activity.seekBar.postDelayed(activity.updateRunnable, 1000L);
                }
            }
            else {
                // With no seek bar, it calls updateControls and does not repost.
                Audio21580.updateControls();
            }
        }
    }

}
