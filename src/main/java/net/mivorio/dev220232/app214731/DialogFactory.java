/*
 * Boards call createDialog to build the troubleshooting alert and prepareDialog before each
 * showing.
 */
package net.mivorio.dev220232.app214731;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/** Dialog 0 of every board: what to check when a sound will not play, share or download. */
final class DialogFactory {
    private DialogFactory() {
    }

    static Dialog createDialog(Activity activity) {
        // The OK button has no listener, so pressing it just dismisses the dialog.
        return new AlertDialog.Builder(activity).setTitle(R.string.menu_troubleshooting)
                .setMessage(R.string.troubleshooting_text).setPositiveButton(R.string.ok, null).create();
    }

    /** The dialog is shown again as it is; it only needs to be cancelable. */
    static void prepareDialog(Dialog dialog) {
        dialog.setCancelable(true);
    }
}
