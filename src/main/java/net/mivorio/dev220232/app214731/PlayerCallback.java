/*
 * Each run applies the current blinkVisible phase to timeCurrent and then flips the phase, so
 * repeated runs make the time view blink. Nothing happens while timeCurrent is null.
 */
package net.mivorio.dev220232.app214731;

import android.view.View;

/** Toggles Audio21057's time view on each run; blinkVisible holds the blink phase. */
final class PlayerCallback implements Runnable {
    final Audio21057 activity;

    PlayerCallback(Audio21057 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.timeCurrent != null) {
            activity.timeCurrent.setVisibility(activity.blinkVisible ? View.VISIBLE : View.INVISIBLE);
            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}
