/*
 * Receives results from the Audio25050 playlist manager service and installs the loaded or
 * expanded playlist on the activity. The loaded and expanded paths both keep the user's repeat and
 * shuffle choices, pass the new list to the playback service through syncPlaylist, rebind the list
 * adapter and restore the scroll position. Only the loaded path asks the manager to save
 * afterwards. When no saved list can be loaded, an expand request is sent; when expansion finishes
 * or fails, the refresh spinner is hidden.
 */
package net.mivorio.dev220232.app214731;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio25050$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio25050 activity;

    public Audio25050$PlaylistManagerReceiver(Audio25050 audio) {
        activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("net.mivorio.dev220232.app214731.Audio25050.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // See if we are currently playing playlist - if so want to continue playing
            // the same track...
            boolean resume = false;
            // The check runs against the old playlist, before it is replaced below. It is also
            // true when the service holds no playlist at all, so a new list is handed to an idle
            // service.
            if (activity.audioService != null) {
                Playlist currentList = activity.audioService.getPlaylist();
                if (currentList == null || currentList.isSamePlaylist(activity.playlist)) {
                    resume = true;
                }
            }
            // Both modes are read before the swap. getShuffleMode reads the current playlist
            // first, so reading it afterwards would return the loaded file's order instead of the
            // user's.
            final RepeatMode repeatMode = activity.getRepeatMode();
            final PlayOrder playOrder = activity.getShuffleMode();
            Playlist loadedList = intent.getParcelableExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST");
            // If the intent carries no playlist, the current list and adapter stay unchanged.
            if (loadedList != null) {
                activity.playlist = loadedList;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(playOrder);
                // When the service already holds a list, syncPlaylist may replace the shuffle mode
                // just set with the service's own.
                syncPlaylist(activity, activity.playlist);
                activity.restoreListPosition(activity.getListView());
                // Only this path saves here; the expand request already carries
                // SAVE_AFTER_EXPANDING.
                activity.savePlaylist();
                if (resume) {
                    // audioService is non-null here, because resume is only ever set inside the
                    // null check above.
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.notifyPlaylistChanged();
                }
            }
        } else if ("net.mivorio.dev220232.app214731.Audio25050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A saved playlist that could not be loaded is rebuilt instead, which also starts the
            // refresh spinner.
            activity.expandPlaylist();
        } else if ("net.mivorio.dev220232.app214731.Audio25050.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean resume = false;
            if (activity.audioService != null) {
                Playlist currentList = activity.audioService.getPlaylist();
                if (currentList == null || currentList.isSamePlaylist(activity.playlist)) {
                    resume = true;
                }
            }
            final RepeatMode repeatMode = activity.getRepeatMode();
            final PlayOrder playOrder = activity.getShuffleMode();
            Playlist loadedList = intent.getParcelableExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST");
            if (loadedList != null) {
                activity.playlist = loadedList;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(playOrder);
                syncPlaylist(activity, activity.playlist);
                activity.restoreListPosition(activity.getListView());
                if (resume) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.notifyPlaylistChanged();
                }
            }
            // This runs even when no playlist came back, so an expand result always takes the
            // spinner down.
            activity.hideRefreshProgress();
        } else if ("net.mivorio.dev220232.app214731.Audio25050.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("net.mivorio.dev220232.app214731.Audio25050.PlaylistManager.broadcast.ERROR".equals(action)) {
            final String status = intent.getStringExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.STATUS");
            if (status != null) {
                // valueOf throws IllegalArgumentException for a name that PlaylistStatus does not
                // define.
                PlaylistStatus loadStatus = PlaylistStatus.valueOf(status);
                switch (loadStatus) {
                    // Only an expand failure needs a UI change: it stops the spinner that
                    // expandPlaylist started.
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
     * Hands the playlist to the playback service after copying over the service's now playing
     * index and shuffle mode. Nothing happens if the service is unbound or the playlist is null.
     * If the service holds a list that neither matches nor is the same playlist, the method
     * returns without touching the service. If the lists match, only the shuffle mode is copied.
     */
    private void syncPlaylist(Audio25050 instance, Playlist playlist) {
        if (instance.audioService == null || playlist == null) {
            return;
        }
        Playlist currentList = instance.audioService.getPlaylist();
        if (currentList != null) {
            Playlist.prepare();
            // Carry the now playing position over unless the service already holds this screen's list
            if (!currentList.matches(instance.playlist)) {
                if (!currentList.isSamePlaylist(playlist)) {
                    return;
                }
                // The service's index is kept only when the new list has the same item at that
                // index. For example, index 3 is kept if item 3 equals the current item; otherwise
                // the item is searched for.
                int nowPlayingListPosition = currentList.getCurrentIndex();
                if (nowPlayingListPosition == -1
                        || !AudioItem.isSame(playlist.getItem(nowPlayingListPosition), instance.audioService.getCurrentItem())) {
                    // Look the now playing item up by item, then by uri
                    AudioItem nowPlayingItem = instance.audioService.getCurrentItem();
                    if (nowPlayingItem != null) {
                        nowPlayingListPosition = playlist.indexOf(nowPlayingItem);
                        if (nowPlayingListPosition == -1) {
                            // Uri matching lets an entry with the same address count as a match
                            // when indexOf finds no equal item.
                            nowPlayingListPosition = playlist.indexOfUri(nowPlayingItem.getUri());
                        }
                    } else {
                        nowPlayingListPosition = -1;
                    }
                }
                // An index of -1, or one outside the list, leaves the playlist's own current index
                // unchanged.
                if (playlist.isValidIndex(nowPlayingListPosition)) {
                    playlist.setCurrentIndex(nowPlayingListPosition);
                }
            }
            playlist.setShuffleMode(instance.audioService.getShuffleMode());
        }
        instance.audioService.setPlaylist(playlist);
        instance.audioService.notifyPlaylistChanged();
    }
}
