/*
 * Receives the cache service binding for the activity: connecting stores the service and sets
 * cacheServiceBound before queueing a load of Audio25057_cache.dat through it, and disconnecting
 * clears that flag and the active loader.
 */
package net.mivorio.dev220232.app214731;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the activity to the cache service.
 */
final class Audio25057CacheConnection
	implements ServiceConnection 
{
    final Audio25057 activity;

    
    Audio25057CacheConnection(Audio25057 _activity)
    {
        activity = _activity;
    }

    
	@Override
	public final void onServiceConnected(ComponentName _name, IBinder _binder) 
	{
        // Assumes the bound service hands back a ServiceBinder; any other IBinder throws
        // ClassCastException here.
        final ServiceBinder binder = (ServiceBinder)_binder;
        activity.audioCacheService = (AudioCacheService)binder.getService();
        activity.cacheServiceBound = true;

        activity.audioCacheService.queueLoad(
			"Audio25057_cache.dat");
        
        Audio25057.isCacheUpdateEnabled();
	}

	
	@Override
	public final void onServiceDisconnected(ComponentName _name)
	{
        activity.cacheServiceBound = false;
        Audio25057.clearActiveLoader(activity);
        Audio25057.isCacheUpdateEnabled();
	}
}
