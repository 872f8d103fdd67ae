/*
 * Handles cancelling the loading dialog: if a load task exists it cancels that task, clears the
 * pending track item and the task reference, and removes the dialog; with no task it does nothing.
 */
package net.mivorio.dev220232.app214731;

import android.content.DialogInterface;

final class Audio25057CancelLoadListener
	implements DialogInterface.OnCancelListener
{
	final Audio25057 activity;
	
	
	Audio25057CancelLoadListener(Audio25057 _activity)
	{
		activity = _activity;
	}
	
	
	@Override
	public final void onCancel(DialogInterface _dialog)
	{
		if (activity.loadTask != null)
		{
			activity.loadTask.cancel(true);
			Audio25057.clearTrackInfoItem(activity);
			Audio25057.clearLoadTask(activity);
			activity.removeDialog(3); // loading dialog
		}
	}
}
