/*
 * Makes Audio21056's time view blink when posted repeatedly: each run applies the current phase
 * and then inverts it.
 */
package net.mivorio.dev220232.app214731;

import android.view.View;

/** Toggles Audio21056's time view on each run; blinkVisible holds the blink phase. */
final class ServiceCallback implements Runnable {
    final Audio21056 activity;

    ServiceCallback(Audio21056 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Without a view the phase stays as it is.
        if (activity.timeCurrentView != null) {
            activity.timeCurrentView.setVisibility(activity.blinkVisible ? View.VISIBLE : View.INVISIBLE);
            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}
