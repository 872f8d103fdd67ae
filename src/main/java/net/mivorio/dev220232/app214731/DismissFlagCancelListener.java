package net.mivorio.dev220232.app214731;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when the info dialog is cancelled.
 */
final class DismissFlagCancelListener implements DialogInterface.OnCancelListener {

    final Audio21058 activity;

    DismissFlagCancelListener(final Audio21058 activity) {
        this.activity = activity;
    }

    public final void onCancel(final DialogInterface dialogInterface) {
        activity.showingTrackInfo = false;
    }

}
