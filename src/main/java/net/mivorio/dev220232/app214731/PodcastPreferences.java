/*
 * Picks the player type for podcast episodes; getPlayerType ignores the context and always returns
 * STREAM.
 */
package net.mivorio.dev220232.app214731;

import android.content.Context;

/** How the app plays podcast episodes. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** Episodes are streamed from their URL unless the cache holds them. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
