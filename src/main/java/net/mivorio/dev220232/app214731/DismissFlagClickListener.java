package net.mivorio.dev220232.app214731;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo on a click, whichever button was pressed.
 */
final class DismissFlagClickListener implements DialogInterface.OnClickListener {

    final Audio21058 activity;

    DismissFlagClickListener(final Audio21058 activity) {
        this.activity = activity;
    }

    public final void onClick(final DialogInterface dialogInterface, final int i) {
        activity.showingTrackInfo = false;
    }

}
