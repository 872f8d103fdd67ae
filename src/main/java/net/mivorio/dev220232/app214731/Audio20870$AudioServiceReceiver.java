/*
 * Relays playback-service broadcasts to the owning Audio20870 activity, but only while the
 * activity's playlist is the one the service is playing, so broadcasts about another list never
 * touch this screen. Each action string maps to one UI update: a list redraw, the seek bar and
 * elapsed time, the now-playing text, or the status text for errors.
 */
package net.mivorio.dev220232.app214731;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio20870$AudioServiceReceiver extends BroadcastReceiver {
   final Audio20870 activity;

   public Audio20870$AudioServiceReceiver(Audio20870 activity) {
      this.activity = activity;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(this.activity.isPlayingPlaylist()) {
         if("net.mivorio.dev220232.app214731.broadcast.STATE_CHANGED".equals(action)) {
            BaseAdapter listAdapter = (BaseAdapter) this.activity.getListAdapter();
            if(listAdapter != null) {
               listAdapter.notifyDataSetChanged();
            }
         } else if("net.mivorio.dev220232.app214731.broadcast.POSITION_CHANGED".equals(action)) {
            if(this.activity.seekBar != null) {
               // A missing extra reads as 0, which sets the seek bar to its start.
               int position = intent.getIntExtra("net.mivorio.dev220232.app214731.extra.SEEK_POSITION", 0);
               this.activity.seekBar.setProgress(position);
               Audio20870.setCurrentTimeText(this.activity, ProgressFormatter.formatTime(position));
            } else {
               Audio20870.updateSeekBar();
            }
         } else if("net.mivorio.dev220232.app214731.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            Audio20870.updateNowPlayingText();
         } else if(!"net.mivorio.dev220232.app214731.broadcast.TRACK_CHANGED".equals(action)
               && "net.mivorio.dev220232.app214731.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("net.mivorio.dev220232.app214731.extra.ERROR_MESSAGE");
            if(errorMessage != null) {
               this.activity.setStatusText(errorMessage);
            }
         }

      }
   }
}
