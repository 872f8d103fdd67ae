/*
 * Binds Audio21581 to its AudioService and reconciles the two playlists once connected. If the
 * service has no playlist or an empty one, it is given the activity's playlist. If the activity's
 * playlist reports needsUpdate against the service's, the activity adopts the service's playlist
 * and repoints its list adapter. In both cases the service is notified and its auto-play flag
 * comes from updateCacheState.
 */
package net.mivorio.dev220232.app214731;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection implements ServiceConnection {
    final Audio21581 activity;

    PlaybackServiceConnection(Audio21581 audio21581) {
        activity = audio21581;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The casts throw ClassCastException unless the binder is a ServiceBinder that wraps an
        // AudioService.
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        activity.serviceBound = true;
        Audio21581.updateDisplay();
        // Nothing is reconciled while the activity has no playlist of its own.
        if (activity.playlist != null && activity.audioService != null) {
            Playlist playlist = activity.audioService.getPlaylist();
            // Example: a freshly started service with a zero-size playlist receives the activity's
            // playlist rather than replacing it.
            if (playlist == null || playlist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.notifyPlaylistChanged();
                activity.audioService.setAutoPlay(Audio21581.updateCacheState());
            } else if (activity.playlist.needsUpdate(playlist)) {
                // The field is replaced before the adapter update, so the activity and the adapter
                // refer to the same playlist object.
                activity.playlist = playlist;
                activity.audioService.notifyPlaylistChanged();
                activity.audioService.setAutoPlay(Audio21581.updateCacheState());
                Audio21581.updateCacheState();
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) activity.getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            // Runs whenever reconciliation was attempted, including when neither branch changed
            // anything.
            Audio21581.updateCacheState();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Only the flag is reset, and audioService keeps its last reference.
        activity.serviceBound = false;
    }
}
