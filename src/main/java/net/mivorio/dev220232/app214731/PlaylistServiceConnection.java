/*
 * On connect to the audio service, makes the activity and the service agree on one playlist. If
 * the service has no playlist or an empty one, the activity's playlist is handed to it. If the
 * activity's playlist needs an update from the service's, the activity takes the service's and
 * passes it to the list adapter. Both paths notify the service and turn auto-play off; a
 * disconnect only clears the bound flag.
 */
package net.mivorio.dev220232.app214731;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaylistServiceConnection implements ServiceConnection {

    final Audio21057 activity;

    PlaylistServiceConnection(final Audio21057 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder service) {
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        activity.bound = true;

        // Without an activity playlist, only the service reference and the bound flag are set.
        if(activity.playlist != null && activity.audioService != null) {
            final Playlist sPlaylist = activity.audioService.getPlaylist();

            // An empty service playlist counts the same as none, so the activity's list replaces
            // it.
            if(sPlaylist == null || sPlaylist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.notifyPlaylistChanged();
                activity.audioService.setAutoPlay(false);
            }
            else {
                // When needsUpdate is false, neither side changes and the service is not notified.
                if(activity.playlist.needsUpdate(sPlaylist)) {
                    activity.playlist = sPlaylist;
                    activity.audioService.notifyPlaylistChanged();
                    activity.audioService.setAutoPlay(false);

                    // The adapter gets the same playlist object so the list shows the service's
                    // items; the cast requires a PlaylistAdapter.
                    final PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(sPlaylist);
                    }
                }
            }

        }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName className) {
        activity.bound = false;
    }

}
