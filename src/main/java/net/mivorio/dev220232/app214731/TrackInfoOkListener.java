/*
 * Clears the showing flag on a button click of Audio20870's track info dialog. Together with the
 * cancel listener, this clears the flag both when the dialog is cancelled and when a button is
 * clicked.
 */
package net.mivorio.dev220232.app214731;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo on a click, whichever button was pressed.
 */
final class TrackInfoOkListener implements DialogInterface.OnClickListener {

    final Audio20870 activity;

    TrackInfoOkListener(final Audio20870 activity) {
        this.activity = activity;
    }

    public final void onClick(final DialogInterface dialogInterface, final int i) {
        activity.showingTrackInfo = false;
    }

}
