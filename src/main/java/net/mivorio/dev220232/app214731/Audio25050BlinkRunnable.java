package net.mivorio.dev220232.app214731;

import android.view.View;

final class Audio25050BlinkRunnable implements Runnable {

    final Audio25050 activity;

    Audio25050BlinkRunnable(Audio25050 activity) {
        this.activity = activity;
    }


    /**
     * Each run flips the time view between visible and invisible; blinkVisible holds the state
     * applied next. Skipped while the view is null.
     */
    @Override
    public final void run() {
        if (activity.currentTimeView != null) {
            if (activity.blinkVisible) {
                activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}
