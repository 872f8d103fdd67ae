/*
 * Does the same playlist reconciliation as for Audio21057, but for Audio21580. It first refreshes
 * the controls. It then uses the boolean from updateCacheState as the auto-play value and calls
 * updateCacheState again once the playlists agree.
 */
package net.mivorio.dev220232.app214731;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaylistServiceConnection2 implements ServiceConnection {

    final Audio21580 activity;

    PlaylistServiceConnection2(final Audio21580 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder service) {
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        activity.serviceBound = true;

        // Runs before the playlist checks, so the controls are refreshed even when the activity
        // has no playlist.
        Audio21580.updateControls();

        if(activity.playlist != null && activity.audioService != null) {
            final Playlist sPlaylist = activity.audioService.getPlaylist();

            if(sPlaylist == null || sPlaylist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.notifyPlaylistChanged();
                // The value returned by updateCacheState decides whether the service plays on its
                // own.
                activity.audioService.setAutoPlay(Audio21580.updateCacheState());
            }
            else {
                if(activity.playlist.needsUpdate(sPlaylist)) {
                    activity.playlist = sPlaylist;
                    activity.audioService.notifyPlaylistChanged();
                    activity.audioService.setAutoPlay(Audio21580.updateCacheState());
                    Audio21580.updateCacheState();

                    final PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(sPlaylist);
                    }
                }
            }

            // Reached in every case where both a playlist and the service exist, whichever branch
            // ran above.
            Audio21580.updateCacheState();
        }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName className) {
        activity.serviceBound = false;
    }

}
