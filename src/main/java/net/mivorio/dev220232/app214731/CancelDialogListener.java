/*
 * Clears Audio21056's showingTrackInfo when the track info dialog is cancelled; ErrorPostRunnable
 * sets that flag when it shows the dialog.
 */
package net.mivorio.dev220232.app214731;

import android.content.DialogInterface;

/** Back on Audio21056's track info dialog: the dialog is no longer showing. */
final class CancelDialogListener implements DialogInterface.OnCancelListener {
    final Audio21056 activity;

    CancelDialogListener(Audio21056 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
