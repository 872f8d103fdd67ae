/*
 * Reacts to cache-service broadcasts for the owning Audio20870 activity. When
 * CacheBroadcasts.onReceive reports a broadcast as relevant, any running BoardCacheSyncTask is
 * cancelled and a fresh one is started over the activity's playlist and services, so only one sync
 * task is referenced at a time.
 */
package net.mivorio.dev220232.app214731;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio20870$AudioCacheServiceReceiver extends BroadcastReceiver {
   Audio20870 activity;

   public Audio20870$AudioCacheServiceReceiver(Audio20870 activity) {
      this.activity = activity;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      Audio20870.updateCacheState();
      if(CacheBroadcasts.onReceive(this.activity, this.activity.playlist, this.activity.audioService, intent)) {
         if(this.activity.cacheSyncTask != null) {
            this.activity.cacheSyncTask.cancel(true);
         }
         this.activity.cacheSyncTask = new BoardCacheSyncTask(this.activity, this.activity.playlist,
               this.activity.audioService, this.activity.audioCacheService);
         this.activity.cacheSyncTask.execute();
      }
   }
}
