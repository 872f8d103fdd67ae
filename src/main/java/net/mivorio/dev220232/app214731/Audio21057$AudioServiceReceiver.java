/*
 * Updates the Audio21057 screen from AudioService broadcasts, but only while the service holds the
 * activity's own playlist, as isPlayingPlaylist decides. State changes redraw the list, and
 * position changes move the seek bar and the elapsed-time label. Errors replace the track title
 * with the broadcast message. Now-playing-text and track-changed broadcasts are matched but do
 * nothing.
 */
package net.mivorio.dev220232.app214731;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Audio21057$AudioServiceReceiver extends BroadcastReceiver {
	
	final Audio21057 activity;
	
	public Audio21057$AudioServiceReceiver(Audio21057 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String _action = intent.getAction();
		if (activity.isPlayingPlaylist()) {
			if ("net.mivorio.dev220232.app214731.broadcast.STATE_CHANGED".equals(_action)) {
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("net.mivorio.dev220232.app214731.broadcast.POSITION_CHANGED".equals(_action)) {
				// Position updates are skipped entirely while seekBar is null, which onStop
				// forces. The time label is looked up lazily and cached in the activity.
				if (activity.seekBar != null) {
					// A missing extra yields 0, so the bar and the label reset to the start.
					final int seekPos = intent.getIntExtra("net.mivorio.dev220232.app214731.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPos);
					if (activity.timeCurrent == null) {
						activity.timeCurrent = (TextView) activity.findViewById(R.id.time_current);
					}
					if (activity.timeCurrent != null) {
						activity.timeCurrent.setText(ProgressFormatter.formatTime(seekPos));
					}
				}
			}
			else if ("net.mivorio.dev220232.app214731.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(_action)) {
			}
			else if ("net.mivorio.dev220232.app214731.broadcast.TRACK_CHANGED".equals(_action)) {
			}
			else if ("net.mivorio.dev220232.app214731.broadcast.ERROR".equals(_action)) {
				String title = intent.getStringExtra("net.mivorio.dev220232.app214731.extra.ERROR_MESSAGE");
				if (title != null) {
					activity.setTrackTitle(title);
				}
			}
		}
	}
}
