/*
 * Turns playback service broadcasts into updates on the owning activity's list rows, seek bar,
 * time label and status line. Every action is ignored unless isPlaylistActive reports that the
 * service is playing this activity's own playlist, so broadcasts about another playlist never
 * touch this screen.
 */
package net.mivorio.dev220232.app214731;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio21581$AudioServiceReceiver extends BroadcastReceiver {

	public Audio21581$AudioServiceReceiver(Audio21581 activity) {
		this.activity = activity;
	}

	final Audio21581 activity;
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Audio21581 activity = this.activity;
		if (activity.isPlaylistActive()) {
			if ("net.mivorio.dev220232.app214731.broadcast.STATE_CHANGED".equals(action)) {
				BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev220232.app214731.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar is null after the activity's onStop, so position updates that
				// arrive then are dropped; a missing position extra counts as 0 and moves the bar
				// to its start.
				if (this.activity.seekBar != null) {
					int position = intent.getIntExtra("net.mivorio.dev220232.app214731.extra.SEEK_POSITION", 0);
					this.activity.seekBar.setProgress(position);
					this.activity.setCurrentTime(ProgressFormatter.formatTime(position));
				}
			} else if ("net.mivorio.dev220232.app214731.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("net.mivorio.dev220232.app214731.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("net.mivorio.dev220232.app214731.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("net.mivorio.dev220232.app214731.extra.ERROR_MESSAGE");
				if (error != null) {
					this.activity.setStatusText(error);
				}
			}
		}
	}
}
