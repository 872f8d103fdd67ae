/*
 * A ServiceConnection that stores the bound AudioCacheService on Audio21057 and queues a load of
 * its cache file.
 */
package net.mivorio.dev220232.app214731;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Binds Audio21057 to the download cache, which then loads the board's cache file. */
final class Audio21057CacheConnection implements ServiceConnection {
    final Audio21057 activity;

    Audio21057CacheConnection(Audio21057 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        activity.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        activity.cacheServiceBound = true;
        // The file name is fixed per board, so each board loads only its own cache.
        activity.cacheService.queueLoad("Audio21057_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.cacheServiceBound = false;
        // Losing the service also drops the board's loader.
        activity.activeLoader = null;
    }
}
