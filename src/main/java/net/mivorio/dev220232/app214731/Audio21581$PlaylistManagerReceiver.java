/*
 * Applies the playlist manager service's replies to the owning activity. A loaded or expanded
 * playlist replaces activity.playlist and keeps the repeat and shuffle modes in use before the
 * swap. It is reconciled with the playback service through applyPlaylist and rebound to the list.
 * A playlist that could not be loaded triggers an expansion, and expansion results or errors end
 * the refresh spinner.
 */
package net.mivorio.dev220232.app214731;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio21581$PlaylistManagerReceiver extends BroadcastReceiver {

	public Audio21581$PlaylistManagerReceiver(Audio21581 activity) {
		this.activity = activity;
	}

	final Audio21581 activity;
	@Override
	public void onReceive(Context context, Intent intent) {
		boolean wasPlaying;

		wasPlaying = false;

		String action = intent.getAction();
		if ("net.mivorio.dev220232.app214731.Audio21581.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Decided before activity.playlist is replaced: the service is handed the new playlist
			// afterwards only if it has none or is still on the old one, so a different playlist
			// it is playing is left alone.
			if ((this.activity.audioService != null) && ((this.activity.audioService.getPlaylist() == null) || (this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)))) {
				wasPlaying = true;
			}

			// Captured before the swap because currentShuffleMode reads the old playlist's mode;
			// the stored repeat preference is read too, so both carry over to the replacement.
			RepeatMode repeatMode = this.activity.currentRepeatMode();
			PlayOrder shuffleMode = this.activity.currentShuffleMode();
			Playlist playlist = intent.getParcelableExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST");
			if (playlist != null) {
				this.activity.playlist = playlist;
				this.activity.playlist.setRepeatMode(repeatMode);
				this.activity.playlist.setShuffleMode(shuffleMode);
				this.activity.applyPlaylist(this.activity.playlist);
				Audio21581 activity = this.activity;
				activity.bindListAdapter(activity.getListView());
				// Only the load branch saves here; the expand request already asks the manager to
				// save after expanding.
				this.activity.savePlaylist();
				if (wasPlaying) {
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.notifyPlaylistChanged();
				}
			}
		} else if ("net.mivorio.dev220232.app214731.Audio21581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			this.activity.expandPlaylist();
		} else if ("net.mivorio.dev220232.app214731.Audio21581.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			if ((this.activity.audioService != null) && ((this.activity.audioService.getPlaylist() == null) || (this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)))) {
				wasPlaying = true;
			}

			RepeatMode repeatMode = this.activity.currentRepeatMode();
			PlayOrder shuffleMode = this.activity.currentShuffleMode();
			Playlist playlist = intent.getParcelableExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST");
			if (playlist != null) {
				this.activity.playlist = playlist;
				this.activity.playlist.setRepeatMode(repeatMode);
				this.activity.playlist.setShuffleMode(shuffleMode);
				this.activity.applyPlaylist(this.activity.playlist);
				Audio21581 activity = this.activity;
				activity.bindListAdapter(activity.getListView());
				if (wasPlaying) {
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.notifyPlaylistChanged();
				}
			}
			this.activity.hideProgress();
		} else if ("net.mivorio.dev220232.app214731.Audio21581.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("net.mivorio.dev220232.app214731.Audio21581.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusName = intent.getStringExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.STATUS");
			if (statusName != null) {
				// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
				// constant; only ERROR_EXPANDING is acted on, by stopping the spinner that
				// expandPlaylist started.
				PlaylistStatus status = PlaylistStatus.valueOf(statusName);
				switch (status) {
					case ERROR_EXPANDING :
						this.activity.hideProgress();
						break;
				}
			}
		}
	}
}
