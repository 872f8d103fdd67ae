/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched for the
 * chosen item.
 */
package net.mivorio.dev220232.app214731;

import android.widget.Toast;

final class Audio25050ErrorRunnable implements Runnable {

    final Audio25050 activity;

    Audio25050ErrorRunnable(Audio25050 activity) {
        this.activity = activity;
    }


    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, "Unable to get track info for that item.", Toast.LENGTH_LONG).show();
    }
}
