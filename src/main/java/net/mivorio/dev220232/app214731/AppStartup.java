/*
 * Checks whether the activity's launch intent carries the launcher category. A null activity or a
 * null intent is treated as not having it.
 */
package net.mivorio.dev220232.app214731;

import android.app.Activity;
import android.content.Intent;

public final class AppStartup {
    public static void checkLauncherIntent(Activity activity) {
        boolean hasLauncherCategory = false;
        if (activity != null) {
            Intent intent = activity.getIntent();
            if (intent != null) {
                hasLauncherCategory = intent.hasCategory(Intent.CATEGORY_LAUNCHER);
            }
        }
    }
}
