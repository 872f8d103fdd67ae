/*
 * Applies PlaylistManager results to the Audio21057 activity. A loaded or expanded playlist
 * replaces the activity's playlist, keeps the repeat and shuffle modes already in effect, is
 * synced to the audio service and is rebound to the list. A failed load falls back to asking the
 * manager to expand, and an expansion error only stops the refresh spinner. Whether the service
 * should adopt the new playlist is decided before activity.playlist is replaced, because that
 * check compares against the old playlist.
 */
package net.mivorio.dev220232.app214731;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio21057$PlaylistManagerReceiver extends BroadcastReceiver {
	
	final Audio21057 activity;
	
	public Audio21057$PlaylistManagerReceiver(Audio21057 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String _action = intent.getAction();
		if ("net.mivorio.dev220232.app214731.Audio21057.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(_action)) {
			// Hand the loaded playlist to the service if it has none or is playing this one
			boolean removeTrack = activity.audioService != null && (activity.audioService.getPlaylist() == null ||
					                                                activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			// The modes are read before the swap because getShuffleMode consults
			// activity.playlist; reading it afterwards would return the incoming playlist's own
			// mode.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder shuffleMode = activity.getShuffleMode();
			Playlist loadedPlaylist = intent.getParcelableExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST");
			if (loadedPlaylist != null) {
				activity.playlist = loadedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.restoreListPosition(activity.getListView());
				// Only the load path saves here; the expand path does not need to, because
				// expandPlaylist already asks the manager to save after expanding.
				activity.savePlaylistRequest();
				if (removeTrack) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.notifyPlaylistChanged();
				}
			}
		}
		else if ("net.mivorio.dev220232.app214731.Audio21057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(_action)) {
			// A missing or unreadable saved playlist triggers a fresh expansion, which shows the
			// refresh spinner until a PLAYLIST_EXPANDED or ERROR broadcast arrives.
			activity.expandPlaylist();
		}
		else if ("net.mivorio.dev220232.app214731.Audio21057.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(_action)) {
			// Hand the expanded playlist to the service if it has none or is playing this one
			boolean removeTrack = activity.audioService != null && (activity.audioService.getPlaylist() == null ||
					                                                activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder shuffleMode = activity.getShuffleMode();
			Playlist loadedPlaylist = intent.getParcelableExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST");
			if (loadedPlaylist != null) {
				activity.playlist = loadedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.restoreListPosition(activity.getListView());
				if (removeTrack) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.notifyPlaylistChanged();
				}
			}
			// The spinner is hidden even when the broadcast carries no playlist.
			activity.hideRefreshProgress();
		}
		else if ("net.mivorio.dev220232.app214731.Audio21057.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(_action)) {
		}
		else if ("net.mivorio.dev220232.app214731.Audio21057.PlaylistManager.broadcast.ERROR".equals(_action)) {
			final String statusString = intent.getStringExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				// valueOf throws IllegalArgumentException for a status name that is not a
				// PlaylistStatus constant; statuses other than ERROR_EXPANDING are ignored.
				final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				switch (status) {
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;
				}
			}
		}
	}
}
