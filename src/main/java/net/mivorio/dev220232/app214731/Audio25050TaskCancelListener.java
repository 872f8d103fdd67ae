package net.mivorio.dev220232.app214731;

import android.content.DialogInterface;

final class Audio25050TaskCancelListener implements DialogInterface.OnCancelListener {

    final Audio25050 activity;

    Audio25050TaskCancelListener(Audio25050 activity) {
        this.activity = activity;
    }


    /**
     * Cancels the pending lookup with interruption, clears the pending item and task, and closes
     * dialog 3. Does nothing when no task is pending.
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            activity.clearTrackInfoItem();
            activity.clearTrackInfoTask();
            activity.removeDialog(3);
        }
    }
}
