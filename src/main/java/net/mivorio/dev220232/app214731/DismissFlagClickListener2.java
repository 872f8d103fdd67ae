/*
 * Resets showingTrackInfo when a track info dialog button is clicked, the same reset the cancel
 * listener does.
 */
package net.mivorio.dev220232.app214731;

import android.content.DialogInterface;

final class DismissFlagClickListener2 implements DialogInterface.OnClickListener {

    final Audio21580 activity;

    DismissFlagClickListener2(final Audio21580 activity) {
        this.activity = activity;
    }

    public final void onClick(final DialogInterface dialogInterface, final int which) {
        activity.showingTrackInfo = false;
    }

}
