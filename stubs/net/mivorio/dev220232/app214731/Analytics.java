// Stand-in for the analytics service the boards report to, which is not available here: it
// records nothing and sends nothing.
package net.mivorio.dev220232.app214731;

import android.content.Context;

public final class Analytics {
    private Analytics() {
    }

    public static void init(Context context) {
    }

    public static void startSession(Context context, String name) {
    }

    public static void endSession(Context context) {
    }

    public static void trackEvent(String category, String action, String label) {
    }
}
