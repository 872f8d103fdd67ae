/*
 * Scrolls the given view to x 0 and to the activity's scrollY, read when run executes and not when
 * the runnable was built.
 */
package net.mivorio.dev220232.app214731;

import android.widget.ScrollView;

/** Scrolls Audio21057's track info to where it was left. */
final class ScrollRunnable implements Runnable {
    final Audio21057 activity;
    final ScrollView scrollView;

    ScrollRunnable(Audio21057 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.scrollY);
    }
}
