/*
 * Links Audio25047 to its AudioService and then makes the service and the activity agree on one
 * playlist. An empty or absent service playlist is replaced by the activity's. A service playlist
 * that the activity's needsUpdate accepts is adopted by the activity and passed to the
 * PlaylistAdapter. Each path notifies the service and sets auto-play from updateCacheState.
 */
package net.mivorio.dev220232.app214731;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnectionAlt implements ServiceConnection {
    final Audio25047 activity;

    PlaybackServiceConnectionAlt(Audio25047 audio25047) {
        activity = audio25047;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // ClassCastException follows if the binder is not a ServiceBinder holding an AudioService.
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        activity.serviceBound = true;
        Audio25047.updateDisplay();
        // With no activity playlist, the service is left as it is.
        if (activity.playlist != null && activity.audioService != null) {
            Playlist playlist = activity.audioService.getPlaylist();
            // A service playlist that is null or has size 0 counts as empty, and the activity's
            // playlist is pushed to the service.
            if (playlist == null || playlist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.notifyPlaylistChanged();
                activity.audioService.setAutoPlay(Audio25047.updateCacheState());
            } else if (activity.playlist.needsUpdate(playlist)) {
                // The activity takes the service's playlist first so the adapter below receives
                // that same object.
                activity.playlist = playlist;
                activity.audioService.notifyPlaylistChanged();
                activity.audioService.setAutoPlay(Audio25047.updateCacheState());
                Audio25047.updateCacheState();
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) activity.getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            // Called after either branch, and also when the playlists already agree.
            Audio25047.updateCacheState();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Unbinding clears only serviceBound and does not null audioService.
        activity.serviceBound = false;
    }
}
