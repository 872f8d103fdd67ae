/*
 * Clears Audio21056's showingTrackInfo flag when a dialog button is clicked; the dialog and the
 * button index are ignored.
 */
package net.mivorio.dev220232.app214731;

import android.content.DialogInterface;

/** OK on Audio21056's track info dialog: the dialog is no longer showing. */
final class OkDialogListener implements DialogInterface.OnClickListener {
    final Audio21056 activity;

    OkDialogListener(Audio21056 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
