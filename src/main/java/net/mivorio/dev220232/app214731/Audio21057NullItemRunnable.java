/*
 * A runnable that closes dialog 3 and shows a long toast.
 */
package net.mivorio.dev220232.app214731;

import android.widget.Toast;

/** Closes Audio21057's "getting track info" dialog and tells the user there is no info. */
final class Audio21057NullItemRunnable implements Runnable {
    final Audio21057 activity;

    Audio21057NullItemRunnable(Audio21057 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // The message is fixed and does not name the item.
        Toast.makeText(activity, "Unable to get track info for that item.", Toast.LENGTH_LONG).show();
    }
}
