/*
 * Runs when the waiting dialog (id 3, the one the info callbacks remove when results arrive) is
 * cancelled. It cancels the running info task, clears the pending item and task, and removes that
 * dialog; if no task is set, it does nothing.
 */
package net.mivorio.dev220232.app214731;

import android.content.DialogInterface;

final class CancelTaskCancelListener2 implements DialogInterface.OnCancelListener {

    final Audio21580 activity;

    CancelTaskCancelListener2(final Audio21580 activity) {
        this.activity = activity;
    }

    public final void onCancel(final DialogInterface dialogInterface) {
        if(activity.infoTask != null) {
            activity.infoTask.cancel(true);
            Audio21580.clearPendingItem(activity);
            Audio21580.clearInfoTask(activity);
            activity.removeDialog(3);
        }
    }

}
