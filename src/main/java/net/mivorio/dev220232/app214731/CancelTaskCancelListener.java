package net.mivorio.dev220232.app214731;

import android.content.DialogInterface;

/**
 * Cancelling the dialog stops the running info task and tidies up. With no task it does nothing.
 */
final class CancelTaskCancelListener implements DialogInterface.OnCancelListener {

    final Audio21058 activity;

    CancelTaskCancelListener(final Audio21058 activity) {
        this.activity = activity;
    }

    public final void onCancel(final DialogInterface dialogInterface) {
        if(activity.infoTask != null) {
            activity.infoTask.cancel(true);
            Audio21058.prepareTrackInfo(activity);
            Audio21058.clearInfoTask(activity);
            activity.removeDialog(3);
        }
    }

}
