/*
 * Copies the audio service's position into the seek bar and current-time text, and reposts itself
 * on the seek bar every 1000 ms while playback continues. Once playing stops, the loop ends. With
 * no seek bar it calls updateDisplay instead, and with no service it does nothing.
 */
package net.mivorio.dev220232.app214731;

final class ProgressUpdater implements Runnable {
    final Audio21581 activity;

    ProgressUpdater(Audio21581 audio21581) {
        activity = audio21581;
    }

    @Override
    public final void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int position = activity.audioService.getPosition();
                // A position of -1 still goes to setProgress, but the time text shows 0:00 rather
                // than a formatted -1.
                if (position != -1) {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime(ProgressFormatter.formatTime(position));
                } else {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime("0:00");
                }
                if (activity.audioService.isPlaying()) {
                    // Reposts activity.progressUpdater, not this instance, so the loop runs
                    // whatever runnable that field holds.
                    activity.seekBar.postDelayed(activity.progressUpdater, 1000);
                }
            } else {
                Audio21581.updateDisplay();
            }
        }
    }
}
