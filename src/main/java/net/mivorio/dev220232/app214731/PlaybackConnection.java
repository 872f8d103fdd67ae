/*
 * Receives the playback service binding and reconciles the playlist between Audio25051 and the
 * service. On connect it stores the service and sets serviceBound. If the activity holds a
 * playlist, it pushes that playlist to a service whose own playlist is null or empty. Otherwise,
 * when needsUpdate reports a difference, it takes the service's playlist and gives it to the list
 * adapter. Disconnecting only clears serviceBound and leaves audioService set.
 */
package net.mivorio.dev220232.app214731;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackConnection
    implements ServiceConnection
{
    final Audio25051 audioActivity;


    PlaybackConnection(Audio25051 _activity)
    {
        audioActivity = _activity;
    }


    @Override
	public final void onServiceConnected(ComponentName _name, IBinder _binder) 
	{
        ServiceBinder binder = (ServiceBinder)_binder;
        audioActivity.audioService = (AudioService)binder.getService();
        audioActivity.serviceBound = true;
        
        Audio25051.shouldUpdatePlayerViews();
        
        // The cast lets a null service through, so audioService is checked before any playlist
        // call.
        if ((audioActivity.playlist != null) && (audioActivity.audioService != null))
        {
	        final Playlist servicePlaylist = audioActivity.audioService.getPlaylist();
	        if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
	        {
	            // push our playlist to the service
	            audioActivity.audioService.setPlaylist(audioActivity.playlist); 
	        	audioActivity.audioService.notifyPlaylistChanged();
	        	
	        	audioActivity.audioService.setAutoPlay(
	        		Audio25051.shouldUpdateCacheViews());
	        }
	        else if (audioActivity.playlist.needsUpdate(servicePlaylist))
	        {
		        audioActivity.playlist = servicePlaylist; // pull playlist from the service
		        audioActivity.audioService.notifyPlaylistChanged();
		        audioActivity.audioService.setAutoPlay(
		        	Audio25051.shouldUpdateCacheViews());
		        Audio25051.shouldUpdateCacheViews();
	            // A null adapter only skips the list refresh; audioActivity.playlist has already
	            // been replaced above.
	            final PlaylistAdapter adapter = 
	            	(PlaylistAdapter)audioActivity.getListAdapter();
	            if (adapter != null) adapter.setPlaylist(servicePlaylist);
	        }
	        Audio25051.shouldUpdateCacheViews();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName _name) 
    {
        audioActivity.serviceBound = false;
    }
}
