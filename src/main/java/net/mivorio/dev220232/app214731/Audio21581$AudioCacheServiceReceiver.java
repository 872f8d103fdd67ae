/*
 * Reacts to audio cache broadcasts for the owning activity. When CacheBroadcasts.onReceive reports
 * that a resync is needed, any CacheSyncWorker still held in cacheSyncTask is cancelled and a new
 * one, wired to the same activity, is started, so the activity tracks only the newest worker.
 */
package net.mivorio.dev220232.app214731;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio21581$AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio21581 activity;

	public Audio21581$AudioCacheServiceReceiver(Audio21581 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// A loaded cache file is brought in line with the files still there and with playback.
		if (CacheBroadcasts.onReceive(activity, activity.playlist, activity.audioService, intent)) {
			if (activity.cacheSyncTask != null) {
				activity.cacheSyncTask.cancel(true);
			}
			activity.cacheSyncTask = new CacheSyncWorker();
			activity.cacheSyncTask.activity = activity;
			activity.cacheSyncTask.execute();
		}
	}
}
