/*
 * A ServiceConnection that stores the bound AudioCacheService on Audio20870 and queues a load of
 * its cache file.
 */
package net.mivorio.dev220232.app214731;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Binds Audio20870 to the download cache, which then loads the board's cache file. */
final class AudioCacheServiceConnection implements ServiceConnection {
    final Audio20870 activity;

    AudioCacheServiceConnection(Audio20870 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        activity.cacheServiceBound = true;
        // The load is queued before the cache state is refreshed, so the first refresh runs while
        // the load is still pending.
        activity.audioCacheService.queueLoad("Audio20870_cache.dat");
        Audio20870.updateCacheState();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.cacheServiceBound = false;
        // The loader is dropped before the refresh, so the refresh no longer sees the cache.
        Audio20870.clearActiveLoader(activity);
        Audio20870.updateCacheState();
    }
}
