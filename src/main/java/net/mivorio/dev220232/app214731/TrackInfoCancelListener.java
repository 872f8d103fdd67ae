/*
 * Listens on Audio20870's track info dialog. Cancelling it sets showingTrackInfo back to false;
 * the display callbacks set that flag to true.
 */
package net.mivorio.dev220232.app214731;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when the info dialog is cancelled.
 */
final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {

    final Audio20870 activity;

    TrackInfoCancelListener(final Audio20870 activity) {
        this.activity = activity;
    }

    public final void onCancel(final DialogInterface dialogInterface) {
        activity.showingTrackInfo = false;
    }

}
