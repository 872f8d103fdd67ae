/*
 * Resets showingTrackInfo to false on any dialog button click, and the button index i is ignored.
 */
package net.mivorio.dev220232.app214731;

import android.content.DialogInterface;

final class ResetFlagOnClick implements DialogInterface.OnClickListener {
    final Audio21581 activity;

    ResetFlagOnClick(Audio21581 audio21581) {
        activity = audio21581;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        activity.showingTrackInfo = false;
    }
}
