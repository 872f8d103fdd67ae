/*
 * Posted as a Runnable; each run removes Audio20870's dialog 3, then shows one long toast over the
 * activity, and the class keeps no other state.
 */
package net.mivorio.dev220232.app214731;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user no track info could be fetched.
 */
final class MissingTrackNotifier implements Runnable {

    final Audio20870 activity;

    MissingTrackNotifier(final Audio20870 activity) {
        this.activity = activity;
    }

    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, "Unable to get track info for that item.", Toast.LENGTH_LONG).show();
    }

}
