/*
 * Connects Audio21580 to the cache service: it stores the service, sets the bound flag and queues
 * this activity's own cache file. After both connect and disconnect it calls updateCacheState, so
 * the activity's cache state follows the binding.
 */
package net.mivorio.dev220232.app214731;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2 implements ServiceConnection {

    final Audio21580 activity;

    CacheServiceConnection2(final Audio21580 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder service) {
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        activity.cacheServiceBound = true;
        // The service is stored before this call, so the reference is already present when the
        // load is queued.
        activity.audioCacheService.queueLoad("Audio21580_cache.dat");
        Audio21580.updateCacheState();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName className) {
        activity.cacheServiceBound = false;
        Audio21580.clearActiveLoader(activity);
        Audio21580.updateCacheState();
    }

}
