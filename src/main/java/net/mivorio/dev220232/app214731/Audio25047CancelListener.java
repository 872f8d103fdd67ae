/*
 * Clears the activity's showingTrackInfo flag when the dialog this listener is attached to is
 * cancelled, for example with the back key.
 */
package net.mivorio.dev220232.app214731;

import android.content.DialogInterface;

final class Audio25047CancelListener implements DialogInterface.OnCancelListener {

    final Audio25047 activity;

    Audio25047CancelListener(Audio25047 activity) {
        this.activity = activity;
    }


    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
