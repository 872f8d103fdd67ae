/*
 * Binds Audio21581 to its AudioCacheService. On connect it stores the service, marks it bound and
 * queues the load of the activity's own cache file. On disconnect it clears the bound flag and the
 * active loader.
 */
package net.mivorio.dev220232.app214731;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection3 implements ServiceConnection {
    final Audio21581 activity;

    CacheServiceConnection3(Audio21581 audio21581) {
        activity = audio21581;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The binder must be a ServiceBinder whose service is an AudioCacheService, or these casts
        // throw ClassCastException.
        activity.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        activity.cacheServiceBound = true;
        activity.cacheService.queueLoad("Audio21581_cache.dat");
        // Both callbacks end with updateCacheState, after the bound flag has changed.
        Audio21581.updateCacheState();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        activity.cacheServiceBound = false;
        Audio21581.clearActiveLoader(activity);
        Audio21581.updateCacheState();
    }
}
