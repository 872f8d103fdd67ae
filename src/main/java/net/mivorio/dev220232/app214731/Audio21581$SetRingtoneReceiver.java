/*
 * Receives the ringtone service's result broadcasts while the activity is between onStart and
 * onStop; the success and error actions are both matched, but neither changes any state or shows
 * anything.
 */
package net.mivorio.dev220232.app214731;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio21581$SetRingtoneReceiver extends BroadcastReceiver {

	public Audio21581$SetRingtoneReceiver(Audio21581 activity) {
		this.activity = activity;
	}

	final Audio21581 activity;
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("net.mivorio.dev220232.app214731.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("net.mivorio.dev220232.app214731.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
