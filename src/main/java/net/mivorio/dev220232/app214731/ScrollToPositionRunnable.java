package net.mivorio.dev220232.app214731;

import android.widget.ScrollView;

/**
 * Restores the saved vertical offset trackInfoScrollY; horizontal scroll always goes to 0.
 */
final class ScrollToPositionRunnable implements Runnable {

    final Audio21058 activity;
    final ScrollView scrollView;

    ScrollToPositionRunnable(final Audio21058 activity, final ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }

}
