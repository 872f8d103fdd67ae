/*
 * Forwards cache broadcasts to the owning Audio21057 activity, and when CacheBroadcasts.onReceive
 * reports a change it replaces any running BoardCacheSyncTask with a fresh one built from the
 * activity's playlist, audio service and cache service.
 */
package net.mivorio.dev220232.app214731;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio21057$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio21057 activity;

	public Audio21057$AudioCacheServiceReceiver(Audio21057 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// A loaded cache file is brought in line with the files still there and with playback.
		if (CacheBroadcasts.onReceive(activity, activity.playlist, activity.audioService, intent)) {
			// Cancelling first keeps at most one sync task alive, and that is the one onStop
			// cancels.
			if (activity.cacheSyncTask != null) {
				activity.cacheSyncTask.cancel(true);
			}
			activity.cacheSyncTask = new BoardCacheSyncTask(activity, activity.playlist, activity.audioService,
					activity.cacheService);
			activity.cacheSyncTask.execute();
		}
	}
}
