/*
 * Closes the loading dialog and shows a long toast that track info is unavailable, leaving the
 * track info fields and flags untouched.
 */
package net.mivorio.dev220232.app214731;

import android.widget.Toast;

final class TrackInfoErrorToast
	implements Runnable
{
	final Audio25051 activity;

	
	TrackInfoErrorToast(Audio25051 _activity)
	{
		activity = _activity;
	}

	
	@Override
	public final void run()
	{
		activity.removeDialog(3); // loading dialog
		Toast.makeText(
			activity, 
			"Unable to get track info for that item.", 
			Toast.LENGTH_LONG).show();
	}
}
