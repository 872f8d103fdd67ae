package net.mivorio.dev220232.app214731;

import android.view.View;

/**
 * Toggles the time view between visible and invisible on each run; ignoreUpdates holds the blink
 * phase.
 */
final class BlinkRunnable implements Runnable {

    final Audio21058 activity;

    BlinkRunnable(final Audio21058 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // With no view, the phase is left unchanged.
        if(activity.timeView != null) {
            if(activity.ignoreUpdates) {
                activity.timeView.setVisibility(View.VISIBLE);
            }
            else {
                activity.timeView.setVisibility(View.INVISIBLE);
            }
            activity.ignoreUpdates = !activity.ignoreUpdates;
        }
    }

}
