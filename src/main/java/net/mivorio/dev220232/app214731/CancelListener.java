/*
 * Clears Audio21057's showingTrackInfo when the track info dialog is cancelled; ErrorRunnable sets
 * that flag when it shows the dialog.
 */
package net.mivorio.dev220232.app214731;

import android.content.DialogInterface;

/** Back on Audio21057's track info dialog: the dialog is no longer showing. */
final class CancelListener implements DialogInterface.OnCancelListener {
    final Audio21057 activity;

    CancelListener(Audio21057 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
