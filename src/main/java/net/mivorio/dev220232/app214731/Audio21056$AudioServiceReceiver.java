/*
 * Updates the board from the playback service's broadcasts, but only while the service holds the
 * same playlist as the activity, so events about any other playlist are ignored. A state change
 * redraws the list rows, a position change moves the seek bar and the elapsed-time text, and an
 * error message replaces the status text under the track title.
 */
package net.mivorio.dev220232.app214731;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Audio21056$AudioServiceReceiver extends BroadcastReceiver
{
	final Audio21056 activity;

	public Audio21056$AudioServiceReceiver(Audio21056 activity)
	{
		super();

		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if (activity.isPlaylistPlaying())
		{
			if ("net.mivorio.dev220232.app214731.broadcast.STATE_CHANGED".equals(action))
			{

				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("net.mivorio.dev220232.app214731.broadcast.POSITION_CHANGED".equals(action))
			{
				if (activity.seekBar != null)
				{
					// A missing extra reads as 0, which moves the bar back to the start.
					int position = intent.getIntExtra("net.mivorio.dev220232.app214731.extra.SEEK_POSITION", 0);

					activity.seekBar.setProgress(position);

					String timeText = ProgressFormatter.formatTime(position);

					// Looked up on first use and kept on the activity, so later updates skip the
					// search.
					if (activity.timeCurrentView == null)
						activity.timeCurrentView = (TextView)activity.findViewById(R.id.time_current);

					if (activity.timeCurrentView != null)
						activity.timeCurrentView.setText(timeText);
				}
			}
			else if ("net.mivorio.dev220232.app214731.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("net.mivorio.dev220232.app214731.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("net.mivorio.dev220232.app214731.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("net.mivorio.dev220232.app214731.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					activity.setStatusText(errorMessage);
			}
		}
	}
}
