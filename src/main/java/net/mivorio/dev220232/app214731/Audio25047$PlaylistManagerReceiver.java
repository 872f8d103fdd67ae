package net.mivorio.dev220232.app214731;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives intents from the playlist manager.
 */
public class Audio25047$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio25047 activity;
    
    public Audio25047$PlaylistManagerReceiver(Audio25047 activity) {
        super();
        this.activity = activity;
    }
    
    /**
     * LOADED and EXPANDED both replace the playlist, reapply the user's repeat and shuffle modes
     * over the ones stored in the parcel, sync it with the service and redraw the list. LOADED
     * also saves it again, NOT_LOADED falls back to expanding it, and EXPANDED stops the spinner
     * even when no playlist came with the broadcast.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        if ("net.mivorio.dev220232.app214731.Audio25047.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist is replaced, so the comparison is made against the old
            // list. It is also true when the service has no playlist at all.
            boolean wasPlaying = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            
            // Load user set repeat and shuffle modes and use them with playlist.
            RepeatMode userRepeatMode = activity.getRepeatMode();
            PlayOrder userShuffleMode = activity.getShuffleMode();
            
            Playlist p = (Playlist) intent.getParcelableExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST");
            if (p != null) {
                activity.playlist = p;
                activity.playlist.setRepeatMode(userRepeatMode);
                activity.playlist.setShuffleMode(userShuffleMode);
                
                // Swap playlist with player
                Audio25047.syncPlaylistWithService(activity, activity.playlist);

                // Restore list position
                Audio25047.showPlaylist(activity, activity.getListView());
                
                // Save playlist so it does not have to be expanded again.
                activity.savePlaylist();
                
                if (wasPlaying) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.notifyPlaylistChanged();
                }
            }
        }
        else if ("net.mivorio.dev220232.app214731.Audio25047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Playlist could not be loaded, so generate playlist now.
            activity.expandPlaylist();
        }
        else if ("net.mivorio.dev220232.app214731.Audio25047.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // We have received the playlist, so deal with it now.
            boolean wasPlaying = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            
            // Load user set repeat and shuffle modes and use them with playlist.
            RepeatMode userRepeatMode = activity.getRepeatMode();
            PlayOrder userShuffleMode = activity.getShuffleMode();
            
            Playlist p = (Playlist) intent.getParcelableExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST");
            if (p != null) {
                activity.playlist = p;
                activity.playlist.setRepeatMode(userRepeatMode);
                activity.playlist.setShuffleMode(userShuffleMode);
                
                // Swap playlist with player
                Audio25047.syncPlaylistWithService(activity, activity.playlist);

                // Restore list position
                Audio25047.showPlaylist(activity, activity.getListView());
                
                if (wasPlaying) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.notifyPlaylistChanged();
                }
            }
            
            activity.hideRefreshProgress();                
        }
        else if (!"net.mivorio.dev220232.app214731.Audio25047.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "net.mivorio.dev220232.app214731.Audio25047.PlaylistManager.broadcast.ERROR".equals(action)) {
            String loadStatusValue = intent.getStringExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.STATUS");
            if (loadStatusValue != null) {
                // valueOf throws IllegalArgumentException for a status name that is not a
                // PlaylistStatus constant. Only ERROR_EXPANDING stops the spinner.
                PlaylistStatus loadStatus = PlaylistStatus.valueOf(loadStatusValue);
                
                switch (loadStatus) {
                case ERROR_EXPANDING:
                    activity.hideRefreshProgress();
                    break;
                default:
                    break;
                }
            }
        }

    }
}
