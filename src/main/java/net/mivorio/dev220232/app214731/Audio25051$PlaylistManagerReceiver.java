/*
 * Applies the playlist manager's results to the activity. A loaded or expanded playlist replaces
 * the activity's playlist, keeps the repeat and shuffle modes read from the old one, is handed to
 * the service and is shown in the list. A failed load starts an expansion, and the end of an
 * expansion, or an error while expanding, clears the refresh indicator.
 */
package net.mivorio.dev220232.app214731;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio25051$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio25051 activity;

    public Audio25051$PlaylistManagerReceiver(Audio25051 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("net.mivorio.dev220232.app214731.Audio25051.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // This is computed before the playlist field is replaced. The service gets the new
            // playlist only if it has none or holds the same playlist as the one being replaced.
            boolean updateService = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            RepeatMode currentRepeatMode = activity.getRepeatMode();
            // This is read before the swap because getShuffleMode returns the current playlist's
            // own mode. Read afterwards, it would return the mode of the playlist that was just
            // loaded.
            PlayOrder currentShuffleMode = activity.getShuffleMode();
            Playlist p = intent.getParcelableExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST");
            if (p != null) {
                activity.playlist = p;
                // Keep the current repeat and shuffle modes on the loaded playlist.
                activity.playlist.setRepeatMode(currentRepeatMode);
                activity.playlist.setShuffleMode(currentShuffleMode);
                Audio25051.attachPlaylistToService(activity, activity.playlist);
                // Reloading the playlist jumbles the list position -- need to restore it again.
                Audio25051.restoreListPositionOf(activity, activity.getListView());
                // The loaded playlist is written back through the manager's SAVE action. The
                // expanded branch below skips this because expandPlaylist already asks the manager
                // to save after expanding.
                activity.savePlaylist();
                if (updateService) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.notifyPlaylistChanged();
                }
                Audio25051.shouldUpdateTrackViews();
                Audio25051.shouldUpdatePlayerViews();
                Audio25051.shouldUpdateCacheViews();
            }

        } else if ("net.mivorio.dev220232.app214731.Audio25051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Nothing usable was loaded, so expandPlaylist sends an EXPAND request and starts the
            // refresh spinner. The PLAYLIST_EXPANDED and ERROR branches below clear that spinner.
            activity.expandPlaylist();
        } else if ("net.mivorio.dev220232.app214731.Audio25051.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean updateService = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            RepeatMode savedRepeatMode = activity.getRepeatMode();
            PlayOrder savedShuffleMode = activity.getShuffleMode();
            Playlist p = intent.getParcelableExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST");
            if (p != null) {
                activity.playlist = p;
                // Keep the previous repeat and shuffle modes.
                activity.playlist.setRepeatMode(savedRepeatMode);
                activity.playlist.setShuffleMode(savedShuffleMode);
                Audio25051.attachPlaylistToService(activity, activity.playlist);
                // Reloading the playlist jumbles the list position -- need to restore it again.
                Audio25051.restoreListPositionOf(activity, activity.getListView());
                if (updateService) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.notifyPlaylistChanged();
                }
                Audio25051.shouldUpdateCacheViews();
            }
            // The indicator is cleared even when the broadcast carried no playlist, so the spinner
            // does not stay on.
            activity.hideRefreshIndicator();
        } else if (!"net.mivorio.dev220232.app214731.Audio25051.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "net.mivorio.dev220232.app214731.Audio25051.PlaylistManager.broadcast.ERROR".equals(action)) {
            // valueOf throws IllegalArgumentException if the status string isn't the name of a
            // PlaylistStatus constant. Only ERROR_EXPANDING changes anything, by clearing the
            // refresh indicator. PLAYLIST_SAVED is registered for but has no branch.
            String statusName = intent.getStringExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.STATUS");
            if (statusName != null) {
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch (status) {
                    case ERROR_EXPANDING:
                        activity.hideRefreshIndicator();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
