/*
 * Runs when the dialog is cancelled. If a load task exists, it cancels that task with
 * interruption, clears the pending info item and task, and removes dialog 3. With no task it does
 * nothing.
 */
package net.mivorio.dev220232.app214731;

import android.content.DialogInterface;

final class CancelTaskOnCancel implements DialogInterface.OnCancelListener {
    final Audio21581 activity;

    CancelTaskOnCancel(Audio21581 audio21581) {
        activity = audio21581;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (activity.loadTask != null) {
            activity.loadTask.cancel(true);
            Audio21581.clearInfoItem(activity);
            Audio21581.clearLoadTask(activity);
            activity.removeDialog(3);
        }
    }
}
