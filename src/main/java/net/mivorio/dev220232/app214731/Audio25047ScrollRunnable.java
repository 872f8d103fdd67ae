/*
 * When run, scrolls the given ScrollView to the activity's stored vertical offset trackInfoScrollY
 * and sets the horizontal offset to zero.
 */
package net.mivorio.dev220232.app214731;

import android.widget.ScrollView;

final class Audio25047ScrollRunnable implements Runnable {

    final Audio25047 activity;
    final ScrollView scrollView;

    Audio25047ScrollRunnable(Audio25047 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }


    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
