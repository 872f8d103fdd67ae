package net.mivorio.dev220232.app214731;

import android.content.DialogInterface;

final class Audio25047TaskCancelListener implements DialogInterface.OnCancelListener {

    final Audio25047 activity;

    Audio25047TaskCancelListener(Audio25047 activity) {
        this.activity = activity;
    }


    /**
     * Cancels the pending lookup with interruption and closes dialog 3. Enabling and then
     * disabling leaves seek-bar updates off. Does nothing when no task is pending.
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        if (activity.pendingInfoTask != null) {
            activity.pendingInfoTask.cancel(true);
            activity.enableSeekBarUpdate();
            activity.disableSeekBarUpdate();
            activity.removeDialog(3);
        }
    }
}
