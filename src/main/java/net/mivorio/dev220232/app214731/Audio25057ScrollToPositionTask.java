/*
 * Scrolls the given view to the activity's stored vertical offset with no horizontal scroll;
 * trackInfoScrollY is read when the task runs, not when it is built.
 */
package net.mivorio.dev220232.app214731;

import android.widget.ScrollView;

final class Audio25057ScrollToPositionTask
	implements Runnable
{
	final Audio25057 activity;
	final ScrollView scrollView;
	
	
	Audio25057ScrollToPositionTask(Audio25057 _activity, 
		ScrollView _scrollView)
	{
		activity = _activity;
		scrollView = _scrollView;
	}

	
	@Override
	public final void run()
	{
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
