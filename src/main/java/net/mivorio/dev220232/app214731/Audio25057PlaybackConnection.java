/*
 * Receives the playback service binding and reconciles the playlist between the activity and the
 * service. On connect it stores the service and sets serviceConnected. If the activity holds a
 * playlist, it pushes that playlist to a service whose own playlist is null or empty. Otherwise,
 * when needsUpdate reports a difference, it adopts the service's playlist and hands it to the list
 * adapter. Disconnecting only clears serviceConnected and leaves audioService set.
 */
package net.mivorio.dev220232.app214731;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio25057PlaybackConnection 
	implements ServiceConnection
{
    final Audio25057 activity;

    
    Audio25057PlaybackConnection(Audio25057 _activity)
    {
        activity = _activity;
    }

    
	@Override
	public final void onServiceConnected(ComponentName _name, IBinder _binder)
	{
        final ServiceBinder binder = (ServiceBinder)_binder;
        activity.audioService = (AudioService)binder.getService(); 
        activity.serviceConnected = true;
        
        Audio25057.isSeekBarUpdateEnabled();

        // The cast passes a null service through, so audioService is checked before any playlist
        // call.
        if ((activity.playlist != null) && (activity.audioService != null))
        {
	        final Playlist servicePlaylist = activity.audioService.getPlaylist();
	        if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
	        {
	            // push our playlist to the service
	            activity.audioService.setPlaylist(activity.playlist); 
	        	activity.audioService.notifyPlaylistChanged();
	        	
	        	activity.audioService.setAutoPlay(
	        		Audio25057.isCacheUpdateEnabled());
	        }
	        else if (activity.playlist.needsUpdate(servicePlaylist))
	        {
		        activity.playlist = servicePlaylist; // pull playlist from the service
		        activity.audioService.notifyPlaylistChanged();
		        activity.audioService.setAutoPlay(
		        	Audio25057.isCacheUpdateEnabled());
		        Audio25057.isCacheUpdateEnabled();
	            // A null adapter only skips the list refresh; activity.playlist has already been
	            // replaced above.
	            final PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
	            if (adapter != null) adapter.setPlaylist(servicePlaylist);
	        }
	        Audio25057.isCacheUpdateEnabled();
        }
    }

    
	@Override
	public final void onServiceDisconnected(ComponentName _name)
	{
	    activity.serviceConnected = false;
	}
}
