package net.mivorio.dev220232.app214731;

final class BlinkRunnableAlt implements Runnable {
    final Audio25047 activity;

    BlinkRunnableAlt(Audio25047 audio25047) {
        activity = audio25047;
    }

    @Override
    public final void run() {
        // Does nothing while timeCurrentView is null, and the phase is not flipped then either.
        if (activity.timeCurrentView != null) {
            if (activity.blinkVisible) {
                // 0 is View.VISIBLE and 4 is View.INVISIBLE; the blink phase is kept in
                // blinkVisible.
                activity.timeCurrentView.setVisibility(0);
            } else {
                activity.timeCurrentView.setVisibility(4);
            }
            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}
