package net.mivorio.dev220232.app214731;

import android.view.View;

/**
 * Toggles the time view between visible and invisible on each run; blinkVisible holds the blink
 * phase.
 */
final class BlinkRunnable2 implements Runnable {

    final Audio21580 activity;

    BlinkRunnable2(final Audio21580 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // With no view, the phase is left unchanged.
        if(activity.timeView != null) {
            if(activity.blinkVisible) {
                activity.timeView.setVisibility(View.VISIBLE);
            }
            else {
                activity.timeView.setVisibility(View.INVISIBLE);
            }
            activity.blinkVisible = !activity.blinkVisible;
        }
    }

}
