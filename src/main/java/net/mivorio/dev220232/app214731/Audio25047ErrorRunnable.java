/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched for the
 * chosen item.
 */
package net.mivorio.dev220232.app214731;

import android.widget.Toast;

final class Audio25047ErrorRunnable implements Runnable {

    final Audio25047 activity;

    Audio25047ErrorRunnable(Audio25047 activity) {
        this.activity = activity;
    }


    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(activity, "Unable to get track info for that item.", Toast.LENGTH_LONG).show();
    }
}
