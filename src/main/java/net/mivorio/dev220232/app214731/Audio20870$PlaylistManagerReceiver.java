/*
 * Handles results from the playlist manager service for the owning Audio20870 activity. A loaded
 * or expanded playlist replaces the activity's playlist and keeps the current repeat and shuffle
 * choices. It is then shown in the list and, when the service is idle or already on this list,
 * handed to the playback service. A failed load starts an expansion instead, and the end of an
 * expansion or an expansion error hides the refresh spinner.
 */
package net.mivorio.dev220232.app214731;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio20870$PlaylistManagerReceiver extends BroadcastReceiver {
   final Audio20870 activity;

   public Audio20870$PlaylistManagerReceiver(Audio20870 activity) {
      this.activity = activity;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      boolean attach = false;
      String action = intent.getAction();
      if("net.mivorio.dev220232.app214731.Audio20870.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
         // attach is decided before the activity's playlist is replaced, because isSamePlaylist
         // compares against the old one; a service playing some other list keeps that list.
         if(this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null
               || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist))) {
            attach = true;
         }
         // Modes are read before the swap so the incoming playlist takes the activity's current
         // choices instead of its own.
         RepeatMode repeatMode = this.activity.getRepeatMode();
         PlayOrder playOrder = this.activity.getShuffleMode();
         Playlist newPlaylist = (Playlist) intent.getParcelableExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST");
         if(newPlaylist != null) {
            this.activity.playlist = newPlaylist;
            this.activity.playlist.setRepeatMode(repeatMode);
            this.activity.playlist.setShuffleMode(playOrder);
            Audio20870.attachPlaylist(this.activity, this.activity.playlist);
            this.activity.updateListAdapter(this.activity.getListView());
            // Only the load path saves here; expandPlaylist asks the manager to save after
            // expanding.
            this.activity.savePlaylist();
            if(attach) {
               this.activity.audioService.setPlaylist(this.activity.playlist);
               this.activity.audioService.notifyPlaylistChanged();
            }
            Audio20870.updateCurrentTrack();
            Audio20870.updateSeekBar();
            Audio20870.updateCacheState();
         }
      } else if("net.mivorio.dev220232.app214731.Audio20870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
         // No stored playlist could be used, so it is built afresh; the result comes back as
         // PLAYLIST_EXPANDED.
         this.activity.expandPlaylist();
      } else if("net.mivorio.dev220232.app214731.Audio20870.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
         if(this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null
               || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist))) {
            attach = true;
         }
         RepeatMode repeatMode = this.activity.getRepeatMode();
         PlayOrder playOrder = this.activity.getShuffleMode();
         Playlist newPlaylist = (Playlist) intent.getParcelableExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST");
         if(newPlaylist != null) {
            this.activity.playlist = newPlaylist;
            this.activity.playlist.setRepeatMode(repeatMode);
            this.activity.playlist.setShuffleMode(playOrder);
            Audio20870.attachPlaylist(this.activity, this.activity.playlist);
            this.activity.updateListAdapter(this.activity.getListView());
            if(attach) {
               this.activity.audioService.setPlaylist(this.activity.playlist);
               this.activity.audioService.notifyPlaylistChanged();
            }
            Audio20870.updateCacheState();
         }
         // Hidden even when the extra carries no playlist, so the spinner started by
         // expandPlaylist always stops on this broadcast.
         this.activity.hideRefreshProgress();
      } else if(!"net.mivorio.dev220232.app214731.Audio20870.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
            && "net.mivorio.dev220232.app214731.Audio20870.PlaylistManager.broadcast.ERROR".equals(action)) {
         String status = intent.getStringExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.STATUS");
         if(status != null) {
            PlaylistStatus loadStatus = PlaylistStatus.valueOf(status);
            switch(loadStatus) {
            case ERROR_EXPANDING:
               this.activity.hideRefreshProgress();
               break;
            default:
               break;
            }
         }
      }

   }
}
