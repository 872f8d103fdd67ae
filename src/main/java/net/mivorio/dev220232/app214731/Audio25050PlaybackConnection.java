/*
 * Tracks the activity's binding to the playback service and reconciles playlists on connect. After
 * storing the service, marking it bound and updating the seek bar, it gives the service the
 * activity's playlist when the service holds none. If the service does hold one and needsUpdate
 * reports the activity's copy as outdated, the activity adopts the service's playlist and pushes
 * it to the list adapter. In both of these cases auto-play is set from updateCacheState's result.
 * Otherwise only the final cache-state refresh runs. Disconnect only clears the bound flag.
 */
package net.mivorio.dev220232.app214731;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio25050PlaybackConnection implements ServiceConnection {

    final Audio25050 activity;

    Audio25050PlaybackConnection(Audio25050 activity) {
        this.activity = activity;
    }


    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        activity.serviceBound = true;
        Audio25050.updateSeekBar();
        if (activity.playlist != null && activity.audioService != null) {
            Playlist playlist = activity.audioService.getPlaylist();
            // A null playlist and an empty one are both treated as the service having nothing to
            // play.
            if (playlist == null || playlist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.notifyPlaylistChanged();
                activity.audioService.setAutoPlay(Audio25050.updateCacheState());
            } else if (activity.playlist.needsUpdate(playlist)) {
                activity.playlist = playlist;
                activity.audioService.notifyPlaylistChanged();
                activity.audioService.setAutoPlay(Audio25050.updateCacheState());
                Audio25050.updateCacheState();
                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                if (adapter != null) {
                    // Keeps the list showing the same playlist object that the activity now holds.
                    adapter.setPlaylist(playlist);
                }
            }
            Audio25050.updateCacheState();
        }
    }


    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.serviceBound = false;
    }
}
