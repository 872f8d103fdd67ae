/*
 * Copies the playback position from the service to the seek bar and current-time text, and while
 * the service reports playing it posts activity.postRunnable on the seek bar again after one
 * second.
 */
package net.mivorio.dev220232.app214731;

final class Audio25057ProgressUpdateTask
	implements Runnable
{
	final Audio25057 activity;

	
	Audio25057ProgressUpdateTask(Audio25057 _activity)
	{
		activity = _activity;
	}

	
	@Override
	public final void run()
	{
		// With no service bound, nothing is updated or rescheduled.
		if (activity.audioService != null)
        {
			if (activity.positionSeekBar != null)
            {
                final int position = activity.audioService.getPosition();
                // A position of -1 still goes to the seek bar as is, but the text shows 0:00
                // instead of a formatted time.
                if (position != -1)
                {
                	activity.positionSeekBar.setProgress(position);
	                Audio25057.setCurrentTimeText(activity, Audio25057.formatPosition(position));
                }
                else
                {
                	activity.positionSeekBar.setProgress(position);
	                Audio25057.setCurrentTimeText(activity, "0:00");                	
                }
                
                // Once playback stops no post is made, so the one-second updates end here.
                if (activity.audioService.isPlaying())
                {
                    final long delay = 1000;
                    activity.positionSeekBar.postDelayed(
                		activity.postRunnable, delay);
                }
            }
            else
            {
            	Audio25057.isSeekBarUpdateEnabled();                
            }
        }
	}
}
