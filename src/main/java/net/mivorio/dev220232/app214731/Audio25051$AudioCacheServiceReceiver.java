/*
 * Passes cache-service broadcasts to CacheBroadcasts.onReceive along with the activity's playlist
 * and audio service. When that call returns true, any CacheRefreshTask2 still held in the
 * activity's cacheSyncTask is cancelled and a fresh one replaces it.
 */
package net.mivorio.dev220232.app214731;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio25051$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio25051 activity;

    public Audio25051$AudioCacheServiceReceiver(Audio25051 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Audio25051.shouldUpdateCacheViews();
        // A loaded cache file is brought in line with the files still there and with playback.
        if (CacheBroadcasts.onReceive(activity, activity.playlist, activity.audioService, intent)) {
            // Only one sync task is kept at a time, and onStop cancels and clears the same field.
            if (activity.cacheSyncTask != null) {
                activity.cacheSyncTask.cancel(true);
            }
            activity.cacheSyncTask = new CacheRefreshTask2();
            activity.cacheSyncTask.activity = activity;
            activity.cacheSyncTask.execute();
        }
    }
}
