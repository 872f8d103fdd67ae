package net.mivorio.dev220232.app214731;

import android.content.DialogInterface;

final class Audio25047TaskCancelListener implements DialogInterface.OnCancelListener {

    final Audio25047 activity;

    Audio25047TaskCancelListener(Audio25047 activity) {
        this.activity = activity;
    }


    /**
     * Cancels the pending lookup with interruption, clears the pending item and task, and closes
     * dialog 3. Does nothing when no task is pending.
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        if (activity.pendingInfoTask != null) {
            activity.pendingInfoTask.cancel(true);
            Audio25047.clearPendingTrackItem(activity);
            Audio25047.clearPendingInfoTask(activity);
            activity.removeDialog(3);
        }
    }
}
