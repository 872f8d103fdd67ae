/*
 * Connects Audio25047 to an AudioCacheService. On connect it stores the service, sets
 * cacheServiceBound and queues the load of the activity's own cache file. On disconnect it resets
 * the flag and clears the active loader.
 */
package net.mivorio.dev220232.app214731;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionAlt implements ServiceConnection {
    final Audio25047 activity;

    CacheServiceConnectionAlt(Audio25047 audio25047) {
        activity = audio25047;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // Both casts throw ClassCastException if the binder is not a ServiceBinder wrapping an
        // AudioCacheService.
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        activity.cacheServiceBound = true;
        activity.audioCacheService.queueLoad("Audio25047_cache.dat");
        // updateCacheState runs only after the bound flag has changed, in both callbacks.
        Audio25047.updateCacheState();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        activity.cacheServiceBound = false;
        Audio25047.clearActiveLoader(activity);
        Audio25047.updateCacheState();
    }
}
