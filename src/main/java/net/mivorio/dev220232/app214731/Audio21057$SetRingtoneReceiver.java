/*
 * Receives SetRingtoneService results for the Audio21057 activity. The success and error
 * broadcasts are both matched but produce no action, so setAsRingtone shows no feedback after
 * starting the service.
 */
package net.mivorio.dev220232.app214731;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio21057$SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio21057 activity;
	
	public Audio21057$SetRingtoneReceiver(Audio21057 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("net.mivorio.dev220232.app214731.SetRingtoneService.RINGTONE_SET".equals(action)) {
		}
		else if ("net.mivorio.dev220232.app214731.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
