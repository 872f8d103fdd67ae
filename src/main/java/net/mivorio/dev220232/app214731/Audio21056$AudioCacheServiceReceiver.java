package net.mivorio.dev220232.app214731;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Redraws the board on the download cache's broadcasts, plays a track downloaded to be played,
 * and starts the cache sync task once the cache file is loaded.
 */
public class Audio21056$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio21056 activity;

	public Audio21056$AudioCacheServiceReceiver(Audio21056 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// A loaded cache file is brought in line with the files still there and with playback.
		if (CacheBroadcasts.onReceive(activity, activity.playlist, activity.audioService, intent))
		{
			if (activity.cacheSyncTask != null)
				activity.cacheSyncTask.cancel(true);
			activity.cacheSyncTask = new CacheRefreshTask();
			activity.cacheSyncTask.activity = activity;
			activity.cacheSyncTask.execute();
		}
	}
}
