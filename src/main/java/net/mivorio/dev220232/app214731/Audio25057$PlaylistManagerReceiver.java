/*
 * Applies the playlist manager's broadcast results to the activity. A loaded or expanded playlist
 * replaces the activity's playlist and keeps the user's current repeat and shuffle settings; it is
 * then handed to the playback service and rebound to the list. A "not loaded" reply starts an
 * expansion instead. Both the expansion reply and an expansion error hide the refresh spinner.
 */
package net.mivorio.dev220232.app214731;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio25057$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio25057 activity;
	
	public Audio25057$PlaylistManagerReceiver(Audio25057 activity) {
		this.activity = activity;
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("net.mivorio.dev220232.app214731.Audio25057.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before the playlist is replaced. It is true when the service has no
			// playlist or holds the old one, and in that case the new playlist is pushed to the
			// service below.
			boolean playlistWasPlaying = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			// Both modes are read before the swap because getShuffleMode prefers the activity's
			// current playlist; after the swap it would return the incoming playlist's own mode.
			RepeatMode currentRepeatMode = activity.getRepeatMode();
			PlayOrder currentShuffleMode = activity.getShuffleMode();
	    	Playlist newPlaylist = (Playlist)intent.getParcelableExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST");
	    	if (newPlaylist != null) {
    			activity.playlist = newPlaylist;
    			activity.playlist.setRepeatMode(currentRepeatMode);
    			activity.playlist.setShuffleMode(currentShuffleMode);
	    		// Lets the service keep the track it already has selected in the new list before
	    		// the list view is rebound to that list.
	    		Audio25057.syncServicePlaylist(activity, activity.playlist);
    			Audio25057.showPlaylist(activity, activity.getListView());
    			// Only the load path saves here; the expand request in expandPlaylist already asks
    			// the manager to save after expanding.
    			activity.savePlaylist();
				if (playlistWasPlaying) {
		    		activity.audioService.setPlaylist(activity.playlist);
		    		activity.audioService.notifyPlaylistChanged();
				}
				Audio25057.isTrackInfoUpdateEnabled();
				Audio25057.isSeekBarUpdateEnabled();
				Audio25057.isCacheUpdateEnabled();
	    	}
        } else if ("net.mivorio.dev220232.app214731.Audio25057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No stored playlist was usable, so a trackless playlist is built and sent for
			// expansion; the reply comes back here as PLAYLIST_EXPANDED or ERROR.
			activity.expandPlaylist();
        } else if ("net.mivorio.dev220232.app214731.Audio25057.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean playlistWasPlaying = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			RepeatMode currentRepeatMode = activity.getRepeatMode();
			PlayOrder currentShuffleMode = activity.getShuffleMode();
	    	Playlist newPlaylist = (Playlist)intent.getParcelableExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST");
	    	if (newPlaylist != null) {
    			activity.playlist = newPlaylist;
    			activity.playlist.setRepeatMode(currentRepeatMode);
    			activity.playlist.setShuffleMode(currentShuffleMode);
	    		Audio25057.syncServicePlaylist(activity, activity.playlist);
    			Audio25057.showPlaylist(activity, activity.getListView());
				if (playlistWasPlaying) {
		    		activity.audioService.setPlaylist(activity.playlist);
		    		activity.audioService.notifyPlaylistChanged();
				}
				Audio25057.isCacheUpdateEnabled();
	    	}
			// Runs even when the reply carried no playlist, so the spinner started by
			// expandPlaylist is always taken down.
			activity.hideRefreshProgress();
        } else if ("net.mivorio.dev220232.app214731.Audio25057.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("net.mivorio.dev220232.app214731.Audio25057.PlaylistManager.broadcast.ERROR".equals(action)) {
        	String statusMessage = intent.getStringExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.STATUS");
        	if (statusMessage != null) {
        		// valueOf throws IllegalArgumentException for a name PlaylistStatus does not
        		// define; of the defined statuses only ERROR_EXPANDING leads to any action.
        		PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
        		switch (status) {
        		case ERROR_EXPANDING:
					activity.hideRefreshProgress();
        			break;
				default:
					break;
        		}
        	}
        }
	}
}
