package net.mivorio.dev220232.app214731;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Redraws the board on the download cache's broadcasts, plays a track downloaded to be played,
 * and starts the cache sync task once the cache file is loaded.
 */
public class Audio25047$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio25047 activity;

    public Audio25047$AudioCacheServiceReceiver(Audio25047 activity) {
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // A loaded cache file is brought in line with the files still there and with playback.
        if (CacheBroadcasts.onReceive(activity, activity.playlist, activity.audioService, intent)) {
            if (activity.cacheSyncTask != null) {
                activity.cacheSyncTask.cancel(true);
            }
            activity.cacheSyncTask = new Audio25047CacheTask();
            activity.cacheSyncTask.activity = activity;
            activity.cacheSyncTask.execute();
        }
    }
}
