/*
 * Receives the cache service binding for Audio25051: connecting stores the service and sets
 * cacheServiceBound, then queues a load of Audio25051_cache.dat through it; disconnecting clears
 * the flag and the active loader.
 */
package net.mivorio.dev220232.app214731;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheConnection
    implements ServiceConnection 
{
    final Audio25051 audioActivity;    
    

    CacheConnection(Audio25051 _activity)
    {
        audioActivity = _activity;
    }


    @Override
	public final void onServiceConnected(ComponentName _name, IBinder _binder) 
	{
        // The cast requires the bound service to hand back a ServiceBinder, or ClassCastException
        // is thrown.
        final ServiceBinder binder = (ServiceBinder)_binder;
        audioActivity.audioCacheService = (AudioCacheService)binder.getService();
        audioActivity.cacheServiceBound = true;

        audioActivity.audioCacheService.queueLoad(
            "Audio25051_cache.dat");
        
        Audio25051.shouldUpdateCacheViews();
    }

    @Override
    public final void onServiceDisconnected(ComponentName _name) 
    {
        audioActivity.cacheServiceBound = false;
        Audio25051.clearActiveLoader(audioActivity);
        Audio25051.shouldUpdateCacheViews();
    }
}
