/*
 * When Audio20870's track info progress dialog is cancelled, cancels trackInfoTask with
 * interruption allowed, clears the pending item and the task, and removes dialog 3.
 */
package net.mivorio.dev220232.app214731;

import android.content.DialogInterface;

/**
 * Cancelling the dialog stops the running info task and tidies up. With no task it does nothing.
 */
final class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {

    final Audio20870 activity;

    TrackInfoProgressCancelListener(final Audio20870 activity) {
        this.activity = activity;
    }

    public final void onCancel(final DialogInterface dialogInterface) {
        if(activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            Audio20870.clearPendingTrackInfoItem(activity);
            Audio20870.clearTrackInfoTask(activity);
            activity.removeDialog(3);
        }
    }

}
