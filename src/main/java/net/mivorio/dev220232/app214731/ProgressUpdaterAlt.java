/*
 * Updates Audio25047's progress bar and time text from the audio service position, and reposts the
 * update every 1000 ms while the service is playing. If the progress bar is null it calls
 * updateDisplay instead, and a null service makes the run a no-op.
 */
package net.mivorio.dev220232.app214731;

final class ProgressUpdaterAlt implements Runnable {
    final Audio25047 activity;

    ProgressUpdaterAlt(Audio25047 audio25047) {
        activity = audio25047;
    }

    @Override
    public final void run() {
        if (activity.audioService != null) {
            if (activity.progressBar != null) {
                int position = activity.audioService.getPosition();
                // For -1, the bar is still set to -1 but the text reads 0:00. Any other position
                // goes through formatPosition.
                if (position != -1) {
                    activity.progressBar.setProgress(position);
                    Audio25047.setTimeText(activity, Audio25047.formatPosition(position));
                } else {
                    activity.progressBar.setProgress(position);
                    Audio25047.setTimeText(activity, "0:00");
                }
                if (activity.audioService.isPlaying()) {
                    // The field activity.progressUpdater is posted, not this object, so the loop
                    // continues with whichever runnable that field holds.
                    activity.progressBar.postDelayed(activity.progressUpdater, 1000);
                }
            } else {
                Audio25047.updateDisplay();
            }
        }
    }
}
