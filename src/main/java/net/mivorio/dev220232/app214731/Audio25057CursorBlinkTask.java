package net.mivorio.dev220232.app214731;

import android.view.View;

/**
 * Each run flips the current-time view between visible and hidden. blinkVisible holds the state for
 * the next run.
 */
final class Audio25057CursorBlinkTask
	implements Runnable
{
	final Audio25057 activity;
	
	
	Audio25057CursorBlinkTask(Audio25057 _activity)
	{
		activity = _activity;
	}

	
	@Override
	public final void run()
	{
        if (activity.currentTimeView != null)
        {
            if (activity.blinkVisible)    
            	activity.currentTimeView.setVisibility(View.VISIBLE);
            else
            	activity.currentTimeView.setVisibility(View.INVISIBLE);
            activity.blinkVisible = !activity.blinkVisible;
        }
	}
}
