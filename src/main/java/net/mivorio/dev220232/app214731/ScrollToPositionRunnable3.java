/*
 * Scrolls the given ScrollView to the activity's infoScrollY, reading the value when run rather
 * than when this object was created.
 */
package net.mivorio.dev220232.app214731;

import android.widget.ScrollView;

final class ScrollToPositionRunnable3 implements Runnable {
    final Audio21581 activity;
    final ScrollView scrollView;

    ScrollToPositionRunnable3(Audio21581 audio21581, ScrollView availableView) {
        activity = audio21581;
        scrollView = availableView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.infoScrollY);
    }
}
