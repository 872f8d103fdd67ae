/*
 * Moves Audio21056's track info scroll view back to its saved place. trackInfoScrollY is read when
 * run executes, so a value changed after construction still applies.
 */
package net.mivorio.dev220232.app214731;

import android.widget.ScrollView;

/**
 * Restores the saved vertical offset trackInfoScrollY; horizontal scroll always goes to 0.
 */
final class ScrollToEndRunnable implements Runnable {

    final Audio21056 activity;
    final ScrollView scrollView;

    ScrollToEndRunnable(final Audio21056 activity, final ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }

}
