/*
 * Listens for the ringtone service's success and error broadcasts while the activity is started;
 * onStart registers it and onStop unregisters it. Both actions are matched and neither changes any
 * state.
 */
package net.mivorio.dev220232.app214731;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio21056$SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio21056 activity;

	public Audio21056$SetRingtoneReceiver(Audio21056 activity)
	{
		super();

		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if ("net.mivorio.dev220232.app214731.SetRingtoneService.RINGTONE_SET".equals(action))
		{
		}
		else if ("net.mivorio.dev220232.app214731.SetRingtoneService.ERROR".equals(action))
		{
		}
	}
}
