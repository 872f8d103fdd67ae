package net.mivorio.dev220232.app214731;

import android.view.View;

/**
 * Each run flips the current-time view between visible and hidden. blinkVisible holds the state
 * for the next run.
 */
final class CursorBlinkTask
    implements Runnable
{
    final Audio25051 audioActivity;

    
    CursorBlinkTask(Audio25051 _activity)
    {
        audioActivity = _activity;
    }

    
    @Override
	public final void run()
    {
        if (audioActivity.timeCurrentView != null)
        {
            if (audioActivity.blinkVisible)    
                audioActivity.timeCurrentView.setVisibility(View.VISIBLE);
            else
                audioActivity.timeCurrentView.setVisibility(View.INVISIBLE);
            audioActivity.blinkVisible = !audioActivity.blinkVisible;
        }
    }
}
