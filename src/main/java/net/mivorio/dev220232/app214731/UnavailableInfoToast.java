/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched for the item.
 * Toast.makeText needs a thread with a Looper, such as the main thread.
 */
package net.mivorio.dev220232.app214731;

import android.widget.Toast;

final class UnavailableInfoToast implements Runnable {
    final Audio21581 activity;

    UnavailableInfoToast(Audio21581 audio21581) {
        activity = audio21581;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, "Unable to get track info for that item.", Toast.LENGTH_LONG).show();
    }
}
