/*
 * Wraps one MediaPlayer with a prepared flag that setPrepared raises and release lowers.
 */
package net.mivorio.dev220232.app214731;

import android.media.MediaPlayer;

/**
 * The playback service's MediaPlayer with what its state allows: it can start, pause and seek
 * only once prepared.
 */
final class PlayerController {
    final MediaPlayer player;
    private boolean prepared;

    PlayerController(MediaPlayer player) {
        this.player = player;
    }

    void setPrepared() {
        prepared = true;
    }

    /**
     * Every command gets the same answer: whether setPrepared has been called since construction
     * or since the last release.
     */
    boolean supports(PlayerCommand command) {
        return prepared;
    }

    void seekTo(int milliseconds) {
        player.seekTo(milliseconds);
    }

    void release() {
        prepared = false;
        // A released MediaPlayer cannot be used again, so the flag stays false from then on.
        player.release();
    }
}
