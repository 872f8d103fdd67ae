/*
 * On each run, toggles the current-time view between visible and invisible, so repeated posting
 * makes it blink. Nothing happens while the view is null.
 */
package net.mivorio.dev220232.app214731;

import android.view.View;

final class BlinkRunnable3 implements Runnable {
    final Audio21581 activity;

    BlinkRunnable3(Audio21581 audio21581) {
        activity = audio21581;
    }

    @Override
    public final void run() {
        if (activity.currentTimeView != null) {
            // The view takes the state held in blinkVisible, and the flag is then inverted so the
            // next run shows the opposite state.
            if (activity.blinkVisible) {
                activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}
