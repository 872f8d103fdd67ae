/*
 * Handles cancelling the loading dialog: when a track info loader exists it cancels it, clears the
 * pending track item and the loader reference, and removes the dialog; otherwise it does nothing.
 */
package net.mivorio.dev220232.app214731;

import android.content.DialogInterface;

final class CancelLoadListener
	implements DialogInterface.OnCancelListener
{
	final Audio25051 activity;
	
	
	CancelLoadListener(Audio25051 _activity)
	{
		activity = _activity;
	}
	
	
	@Override
	public final void onCancel(DialogInterface _dialog)
	{
		if (activity.trackInfoLoader != null)
		{
			activity.trackInfoLoader.cancel(true);
			Audio25051.clearPendingTrackItem(activity);
			Audio25051.clearTrackInfoLoader(activity);
			activity.removeDialog(3); // loading dialog
		}
	}
}
