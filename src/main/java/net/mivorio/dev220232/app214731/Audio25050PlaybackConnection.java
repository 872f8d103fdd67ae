package net.mivorio.dev220232.app214731;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio25050PlaybackConnection implements ServiceConnection {

    final Audio25050 activity;

    Audio25050PlaybackConnection(Audio25050 activity) {
        this.activity = activity;
    }


    /**
     * The binder must be a ServiceBinder, which holds only for an in-process service; otherwise
     * the cast throws.
     */
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        activity.serviceBound = true;
        Audio25050.access$3000();
        if (activity.playlist != null && activity.audioService != null) {
            Playlist playlist = activity.audioService.getPlaylist();
            // A missing or empty service playlist is replaced by this screen's playlist.
            if (playlist == null || playlist.getItemCount() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.reset();
                activity.audioService.setMode(Audio25050.access$4000());
            } else if (activity.playlist.matches(playlist)) {
                activity.playlist = playlist;
                activity.audioService.reset();
                activity.audioService.setMode(Audio25050.access$4000());
                Audio25050.access$4000();
                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            Audio25050.access$4000();
        }
    }


    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.serviceBound = false;
    }
}
