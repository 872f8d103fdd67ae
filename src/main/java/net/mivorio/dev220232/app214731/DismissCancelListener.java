/*
 * Clears showingTrackInfo when the dialog is cancelled, covering the exit that the click listener
 * does not.
 */
package net.mivorio.dev220232.app214731;

import android.content.DialogInterface;

final class DismissCancelListener
    implements DialogInterface.OnCancelListener
{
	final Audio25051 activity;

	
	DismissCancelListener(Audio25051 _activity)
	{
		activity = _activity;
	}

	
    @Override
	public final void onCancel(DialogInterface _dialog)
    {
        activity.showingTrackInfo = false;
    }
}
