/*
 * Resets showingTrackInfo when the track info dialog is cancelled, so the activity no longer
 * treats it as shown.
 */
package net.mivorio.dev220232.app214731;

import android.content.DialogInterface;

final class DismissFlagCancelListener2 implements DialogInterface.OnCancelListener {

    final Audio21580 activity;

    DismissFlagCancelListener2(final Audio21580 activity) {
        this.activity = activity;
    }

    public final void onCancel(final DialogInterface dialogInterface) {
        activity.showingTrackInfo = false;
    }

}
