/*
 * A ServiceConnection that stores the bound AudioService on Audio21056 and settles which playlist
 * both sides keep.
 */
package net.mivorio.dev220232.app214731;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds Audio21056 to the playback service: the service gets the board's playlist when it has
 * none, and the board takes the service's copy of its own playlist when the service holds one.
 */
final class Audio21056PlaybackConnection implements ServiceConnection {
    final Audio21056 activity;

    Audio21056PlaybackConnection(Audio21056 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
        activity.serviceConnected = true;
        // A board without a playlist only records the binding.
        if (activity.playlist != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            // An empty service takes the board's playlist, with autoplay off so the handover does
            // not start playback.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.notifyPlaylistChanged();
                activity.audioService.setAutoPlay(false);
            } else if (activity.playlist.needsUpdate(servicePlaylist)) {
                activity.playlist = servicePlaylist;
                activity.audioService.notifyPlaylistChanged();
                activity.audioService.setAutoPlay(false);
                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService keeps its last reference.
        activity.serviceConnected = false;
    }
}
