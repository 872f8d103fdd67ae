/*
 * On each run, flips timeCurrentView between visible and invisible. A null view leaves both the
 * view and blinkVisible untouched.
 */
package net.mivorio.dev220232.app214731;

import android.view.View;

final class BlinkRunnableAlt implements Runnable {
    final Audio25047 activity;

    BlinkRunnableAlt(Audio25047 audio25047) {
        activity = audio25047;
    }

    @Override
    public final void run() {
        if (activity.timeCurrentView != null) {
            // The current flag picks the visibility, and the negation afterwards makes the next
            // run choose the other state.
            if (activity.blinkVisible) {
                activity.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                activity.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}
