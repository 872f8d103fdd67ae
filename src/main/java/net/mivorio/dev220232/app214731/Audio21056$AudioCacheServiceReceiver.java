package net.mivorio.dev220232.app214731;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * onReceive ignores every intent, so registering this has no effect.
 */
public class Audio21056$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio21056 activity;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Cache service broadcasts need no handling here.
	}
}
