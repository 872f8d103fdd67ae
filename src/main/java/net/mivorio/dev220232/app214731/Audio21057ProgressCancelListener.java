/*
 * A cancel listener for progress dialog 3 that aborts the pending track-info load.
 */
package net.mivorio.dev220232.app214731;

import android.content.DialogInterface;

/** Back on Audio21057's "getting track info" dialog stops the loader. */
final class Audio21057ProgressCancelListener implements DialogInterface.OnCancelListener {
    final Audio21057 activity;

    Audio21057ProgressCancelListener(Audio21057 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Does nothing when no task is running, so a second cancel is harmless.
        if (activity.loadTask != null) {
            // Cancels with interruption. Clearing pendingItem means no result is shown for that
            // item afterwards.
            activity.loadTask.cancel(true);
            activity.pendingItem = null;
            activity.loadTask = null;
            activity.removeDialog(3);
        }
    }
}
