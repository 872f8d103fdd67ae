/*
 * Posted as a Runnable; each run removes Audio21056's dialog 3, then shows one long toast, and the
 * class holds nothing but the activity.
 */
package net.mivorio.dev220232.app214731;

import android.widget.Toast;

/** Closes Audio21056's "getting track info" dialog and tells the user there is no info. */
final class NullItemRunnable implements Runnable {
    final Audio21056 activity;

    NullItemRunnable(Audio21056 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, "Unable to get track info for that item.", Toast.LENGTH_LONG).show();
    }
}
