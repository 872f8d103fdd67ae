/*
 * Clears the activity's showingTrackInfo flag when a dialog button using this listener is clicked,
 * whichever button it is.
 */
package net.mivorio.dev220232.app214731;

import android.content.DialogInterface;

final class Audio25047DismissListener implements DialogInterface.OnClickListener {

    final Audio25047 activity;

    Audio25047DismissListener(Audio25047 activity) {
        this.activity = activity;
    }


    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
