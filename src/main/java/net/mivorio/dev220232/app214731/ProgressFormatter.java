/*
 * Turns a position in milliseconds into the text shown in the time views.
 */
package net.mivorio.dev220232.app214731;

import java.util.Locale;

/** Formats a position in a track for the time display. */
final class ProgressFormatter {
    private ProgressFormatter() {
    }

    /** Milliseconds as m:ss, or h:mm:ss from one hour on; "no position" (-1) is 0:00. */
    static String formatTime(int milliseconds) {
        // Negative values clamp to 0 and milliseconds are cut off: 3725000 gives 3725 s, shown as
        // 1:02:05, and 59999 shows as 0:59.
        int seconds = Math.max(0, milliseconds) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
