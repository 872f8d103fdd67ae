/*
 * Makes Audio20870's current time view blink when run repeatedly: each run shows or hides the view
 * according to blinkVisible, then flips it so the next run does the opposite.
 */
package net.mivorio.dev220232.app214731;

import android.view.View;

/**
 * Toggles the time view between visible and invisible on each run; blinkVisible holds the blink
 * phase.
 */
final class PlaylistLoadCallback implements Runnable {

    final Audio20870 activity;

    PlaylistLoadCallback(final Audio20870 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // With no view, the phase is left unchanged.
        if(activity.currentTimeView != null) {
            if(activity.blinkVisible) {
                activity.currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            activity.blinkVisible = !activity.blinkVisible;
        }
    }

}
