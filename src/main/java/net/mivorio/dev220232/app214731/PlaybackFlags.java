/*
 * Gives static answers about storage and caching, with both cache settings fixed: caching always
 * on, auto-caching always off.
 */
package net.mivorio.dev220232.app214731;

import android.os.Environment;

/** The cache's settings, and whether there is storage to download to. */
public final class PlaybackFlags {
    private PlaybackFlags() {
    }

    /** True when external storage is mounted and writable. */
    public static boolean isStorageWritable() {
        // Storage mounted read-only reports MEDIA_MOUNTED_READ_ONLY, so it counts as not writable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether downloaded files are kept: a sync pass keeps the saved mark of each file still there. */
    public static boolean isCachingEnabled() {
        return true;
    }

    /** Whether a sync pass starts again the downloads left queued. */
    public static boolean isAutoCacheEnabled() {
        return false;
    }
}
