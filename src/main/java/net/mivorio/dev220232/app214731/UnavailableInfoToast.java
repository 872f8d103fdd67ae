package net.mivorio.dev220232.app214731;

import android.widget.Toast;

final class UnavailableInfoToast implements Runnable {
    final Audio21581 activity;

    UnavailableInfoToast(Audio21581 audio21581) {
        activity = audio21581;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is removed first; the duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, "Unable to get track info for that item.", 1).show();
    }
}
