/*
 * Clears showingTrackInfo when any dialog button is pressed; which button it was does not matter.
 */
package net.mivorio.dev220232.app214731;

import android.content.DialogInterface;

final class DismissClickListener
    implements DialogInterface.OnClickListener
{
	final Audio25051 activity;

	
	DismissClickListener(Audio25051 _activity)
	{
		activity = _activity;
	}

	
	@Override
	public final void onClick(DialogInterface _dialog, int _which) 
	{
		activity.showingTrackInfo = false;
	}
}
