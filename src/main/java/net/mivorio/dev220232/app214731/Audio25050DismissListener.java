/*
 * Clears the activity's showingTrackInfo flag when a dialog button using this listener is clicked,
 * whichever button it is.
 */
package net.mivorio.dev220232.app214731;

import android.content.DialogInterface;

final class Audio25050DismissListener implements DialogInterface.OnClickListener {

    final Audio25050 activity;

    Audio25050DismissListener(Audio25050 activity) {
        this.activity = activity;
    }


    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
