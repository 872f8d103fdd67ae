/*
 * Sets showingTrackInfo back to false when the dialog it listens to is cancelled, undoing the
 * callbacks that set it to true.
 */
package net.mivorio.dev220232.app214731;

import android.content.DialogInterface;

final class ResetFlagOnCancel implements DialogInterface.OnCancelListener {
    final Audio21581 activity;

    ResetFlagOnCancel(Audio21581 audio21581) {
        activity = audio21581;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        activity.showingTrackInfo = false;
    }
}
