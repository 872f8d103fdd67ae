/*
 * Connects Audio21056 to the cache service: on connect it stores the service, sets the bound flag
 * and queues the load of this activity's cache file, and on disconnect it clears the flag and the
 * activity's active loader.
 */
package net.mivorio.dev220232.app214731;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {

    final Audio21056 activity;

    CacheServiceConnection(final Audio21056 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder service) {

        // The binder must be a ServiceBinder whose service is an AudioCacheService, or this cast
        // throws.
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        activity.cacheServiceBound = true;
        activity.audioCacheService.queueLoad("Audio21056_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(final ComponentName className) {
        activity.cacheServiceBound = false;
        activity.activeLoader = null;
    }

}
