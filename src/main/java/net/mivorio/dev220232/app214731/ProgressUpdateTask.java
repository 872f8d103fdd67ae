/*
 * Copies the playback position from the service to the seek bar and current-time text, and while
 * the service reports playing it posts audioActivity.postRunnable on the seek bar again after one
 * second.
 */
package net.mivorio.dev220232.app214731;

final class ProgressUpdateTask
    implements Runnable
{
    final Audio25051 audioActivity;


    ProgressUpdateTask(Audio25051 _activity)
    {
        audioActivity = _activity;
    }

    
	@Override
	public final void run()
    {
        // With no service bound, nothing is updated or rescheduled.
        if (audioActivity.audioService != null)
        {
            if (audioActivity.seekBar != null)
            {
                final int position = 
                	audioActivity.audioService.getPosition();
                // A position of -1 still goes to the seek bar unchanged, but the text shows 0:00
                // instead of a formatted time.
                if (position != -1)
                {
            		audioActivity.seekBar.setProgress(position);            	
            		Audio25051.setTimeCurrentText(audioActivity,
                		Audio25051.formatPosition(position));
                }
                else
                {
            		audioActivity.seekBar.setProgress(position);            	
            		Audio25051.setTimeCurrentText(audioActivity, "0:00");                	
                }
                
                // Once playback stops no post is made, so the one-second updates end until
                // something posts the runnable again.
                if (audioActivity.audioService.isPlaying())
                {
                    final long delay = 1000;
                    audioActivity.seekBar.postDelayed(
                    	audioActivity.postRunnable, delay);
                }
            }
            else
            {
                Audio25051.shouldUpdatePlayerViews();                
            }
        }
    }

}
