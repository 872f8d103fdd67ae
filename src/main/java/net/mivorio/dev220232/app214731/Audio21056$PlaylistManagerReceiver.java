/*
 * Takes the playlist manager service's results and installs them on the activity. A loaded or
 * expanded playlist replaces the activity's one, keeps the repeat mode and play order already in
 * force, takes over the service's current track when the service was playing the same playlist,
 * and is drawn at the saved scroll position; only a loaded one is saved back here. A playlist that
 * could not be loaded is expanded instead, and the refresh spinner is cleared once expansion ends
 * or fails.
 */
package net.mivorio.dev220232.app214731;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio21056$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Audio21056 activity;

	public Audio21056$PlaylistManagerReceiver(Audio21056 activity)
	{
		super();

		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if ("net.mivorio.dev220232.app214731.Audio21056.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// Computed before activity.playlist is replaced, because it compares the service's
			// playlist with the old one: true when the service is bound and either has no playlist
			// yet or holds the same playlist as the activity.
			boolean wasPlaying = (activity.audioService != null
					&& (activity.audioService.getPlaylist() == null 
					|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
			// Read before the swap, while getPlayOrder can still ask the old playlist, then
			// applied to the new one so a reload keeps the user's repeat and order choices.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playOrder = activity.getPlayOrder();

			Playlist playlist = intent.getParcelableExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST");
			if (playlist != null)
			{
				activity.playlist = playlist;

				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(playOrder);

				// Transfer current playlist positions to the new playlist.
				transferPlaylistPosition(activity.playlist);

				activity.restoreListPosition(activity.getListView());

				// The expanded branch below does not save, since expandPlaylist already sends
				// SAVE_AFTER_EXPANDING with its request.
				activity.savePlaylist();

				if (wasPlaying)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.notifyPlaylistChanged();
				}
			}
		}
		else if ("net.mivorio.dev220232.app214731.Audio21056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// Nothing could be loaded from the saved file, so the manager is asked to expand the
			// playlist instead, which also shows the refresh spinner.
			activity.expandPlaylist();
		}
		else if ("net.mivorio.dev220232.app214731.Audio21056.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			boolean wasPlaying = (activity.audioService != null
					&& (activity.audioService.getPlaylist() == null 
					|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playOrder = activity.getPlayOrder();

			Playlist playlist = intent.getParcelableExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST");
			if (playlist != null)
			{
				activity.playlist = playlist;

				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(playOrder);

				// Transfer current playlist positions to the new playlist.
				transferPlaylistPosition(activity.playlist);

				activity.restoreListPosition(activity.getListView());

				if (wasPlaying)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.notifyPlaylistChanged();
				}
			}

			// Runs whether or not a playlist arrived, so every expansion result clears the
			// spinner.
			activity.hideRefreshProgress();
		}
		else if ("net.mivorio.dev220232.app214731.Audio21056.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
		}
		else if ("net.mivorio.dev220232.app214731.Audio21056.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String errStr = intent.getStringExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.STATUS");

			if (errStr != null)
			{
				// The status must be a PlaylistStatus name, or valueOf throws. Only expansion errors
				// need the spinner cleared.
				PlaylistStatus errorCode = PlaylistStatus.valueOf(errStr);
				switch (errorCode)
				{
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Transfers the playlist position from the old playlist to the new playlist.
	 * 
	 * @param newPlaylist The new playlist whose playlist position should be transferred to.
	 */
	private void transferPlaylistPosition(Playlist newPlaylist)
	{
		// Both callers pass activity.playlist after assigning it, so inside this method
		// newPlaylist and activity.playlist are the same object.
		if (activity.audioService != null &&
				newPlaylist != null)
		{
			Playlist oldPlaylist = activity.audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.prepare();

				// When the service's playlist matches the new one the index is left alone;
				// otherwise the current track is carried over only between versions of the same
				// playlist, and a different playlist returns early without being handed to the
				// service.
				if (!oldPlaylist.matches(activity.playlist))
				{
					if (!oldPlaylist.isSamePlaylist(newPlaylist))
						return;

					int oldIndex = oldPlaylist.getCurrentIndex();
					int newIndex = -1;

					boolean foundMatch = false;

					if (oldIndex != -1)
					{
						AudioItem item1 = newPlaylist.getItem(oldIndex);
						AudioItem item2 = activity.audioService.getCurrentItem();

						// Prefers the old index when the new list holds the service's current item
						// there. Otherwise it searches the new list by item, then by URI.
						if (AudioItem.isSame(item1, item2))
						{
							newIndex = oldIndex;
							foundMatch = true;
						}
					}

					if (!foundMatch)
					{
						AudioItem item = activity.audioService.getCurrentItem();
						if (item != null)
						{
							newIndex = newPlaylist.indexOf(item);
							if (newIndex == -1)
								newIndex = newPlaylist.indexOfUri(item.getUri());
						}
					}

					// An index of -1, from an old list with no current track or an item missing
					// from the new list, fails this check, so the new list keeps the index it came
					// with.
					if (newPlaylist.isValidIndex(newIndex))
					{
						newPlaylist.setCurrentIndex(newIndex);
					}
				}

				// Replaces the play order the receiver copied from the activity just before this
				// call, so the service's order wins whenever it holds a playlist.
				newPlaylist.setShuffleMode(activity.audioService.getShuffleMode());
			}

			// Reached when the service has no playlist too, so a bound service receives the new
			// list here unless the early return was taken.
			activity.audioService.setPlaylist(newPlaylist);
			activity.audioService.notifyPlaylistChanged();
		}
	}
}
