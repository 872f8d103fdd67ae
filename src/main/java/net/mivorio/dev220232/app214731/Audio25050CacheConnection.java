/*
 * Tracks the activity's binding to the audio cache service. On connect it stores the service,
 * marks it bound, queues a load of the activity's cache data file and refreshes cache state. On
 * disconnect it marks the binding gone, stops the cache task and refreshes cache state again.
 */
package net.mivorio.dev220232.app214731;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio25050CacheConnection implements ServiceConnection {

    final Audio25050 activity;

    Audio25050CacheConnection(Audio25050 activity) {
        this.activity = activity;
    }


    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder whose service is an AudioCacheService, or the casts
        // throw ClassCastException.
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        activity.cacheServiceBound = true;
        activity.audioCacheService.queueLoad("Audio25050_cache.dat");
        Audio25050.updateCacheState();
    }


    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.cacheServiceBound = false;
        activity.stopCacheTask();
        Audio25050.updateCacheState();
    }
}
