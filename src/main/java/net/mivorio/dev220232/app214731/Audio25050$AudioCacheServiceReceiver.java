/*
 * Receives cache broadcasts for the Audio25050 screen, and when CacheBroadcasts.onReceive returns
 * true for an intent it replaces any running Audio25050CacheTask with a new one tied to the
 * activity.
 */
package net.mivorio.dev220232.app214731;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio25050$AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio25050 activity;

    public Audio25050$AudioCacheServiceReceiver(Audio25050 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A loaded cache file is brought in line with the files still there and with playback.
        if (CacheBroadcasts.onReceive(activity, activity.playlist, activity.audioService, intent)) {
            // Cancel the old task before the field is overwritten, so the activity never loses its
            // reference to a task that is still running.
            activity.stopCacheTask();
            activity.cacheSyncTask = new Audio25050CacheTask();
            // The task gets the activity before execute starts it.
            activity.cacheSyncTask.activity = activity;
            activity.cacheSyncTask.execute();
        }
    }

}
