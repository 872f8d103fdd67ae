/*
 * Reports a small screen when the display height is 500 pixels or less, in raw pixels. An activity
 * reads metrics from its window's default display, and other contexts read their resources'
 * metrics. A null context counts as not small.
 */
package net.mivorio.dev220232.app214731;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public final class ScreenUtils {
    public static boolean isSmallScreen(Context context) {
        boolean tallOrUnknown = true;
        DisplayMetrics display = new DisplayMetrics();
        if (context != null) {
            if (context instanceof Activity) {
                ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(display);
            } else {
                Resources resources = context.getResources();
                // With null resources, this empty DisplayMetrics has height 0 and so counts as
                // small.
                display = new DisplayMetrics();
                if (resources != null) {
                    display = resources.getDisplayMetrics();
                }
            }
        }
        if (context == null || display == null) {
            tallOrUnknown = true;
        } else if (display.heightPixels > 500) {
            tallOrUnknown = true;
        } else {
            tallOrUnknown = false;
        }
        if (tallOrUnknown) {
            return false;
        }
        return true;
    }
}
