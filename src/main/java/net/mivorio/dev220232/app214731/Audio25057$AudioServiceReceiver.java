/*
 * Updates the playlist screen from playback-service broadcasts, and only while the bound service
 * is playing this activity's own playlist. State changes redraw the list rows. Position changes
 * move the seek bar and the current-time label. Error broadcasts put their message in the status
 * line, and the other recognised actions change nothing.
 */
package net.mivorio.dev220232.app214731;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio25057$AudioServiceReceiver extends BroadcastReceiver {
	final Audio25057 activity;
	
	public Audio25057$AudioServiceReceiver(Audio25057 activity) {
		this.activity = activity;
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts that arrive before the service is bound, or while it plays a different
        // playlist, are dropped here.
        if (activity.isPlayingThisPlaylist()) {
			if ("net.mivorio.dev220232.app214731.broadcast.STATE_CHANGED".equals(action)) {
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev220232.app214731.broadcast.POSITION_CHANGED".equals(action)) {
				// onStop sets positionSeekBar to null, so the bar and time label are only touched
				// while the activity holds the bar.
				if (activity.positionSeekBar != null) {
					// A missing extra reads as 0, which moves the bar to the start and shows the
					// zero time.
					int seekPosition = intent.getIntExtra("net.mivorio.dev220232.app214731.extra.SEEK_POSITION", 0);
					activity.positionSeekBar.setProgress(seekPosition);
					Audio25057.setCurrentTimeText(activity, Audio25057.formatPosition(seekPosition));
				} else {
					Audio25057.isSeekBarUpdateEnabled();
				}
			} else if ("net.mivorio.dev220232.app214731.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				Audio25057.isNowPlayingUpdateEnabled();
	        } else if ("net.mivorio.dev220232.app214731.broadcast.TRACK_CHANGED".equals(action)) {
	        } else if ("net.mivorio.dev220232.app214731.broadcast.ERROR".equals(action)) {
	        	String errorMessage = intent.getStringExtra("net.mivorio.dev220232.app214731.extra.ERROR_MESSAGE");
	        	if (errorMessage != null) {
	        		Audio25057.showStatusText(activity, errorMessage);
	        	}
	        }
        }
	}
	
}
