package net.mivorio.dev220232.app214731;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio21057$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio21057 activity;

	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
