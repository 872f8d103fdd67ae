/*
 * When the progress dialog is cancelled, cancels Audio21056's track info loader with interruption
 * allowed, clears the loader and its item, and removes dialog 3.
 */
package net.mivorio.dev220232.app214731;

import android.content.DialogInterface;

/** Back on Audio21056's "getting track info" dialog stops the loader. */
final class ProgressCancelListener implements DialogInterface.OnCancelListener {
    final Audio21056 activity;

    ProgressCancelListener(Audio21056 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // With no loader, nothing is stopped and dialog 3 is not removed.
        if (activity.trackInfoLoader != null) {
            activity.trackInfoLoader.cancel(true);
            activity.trackInfoItem = null;
            activity.trackInfoLoader = null;
            activity.removeDialog(3);
        }
    }
}
