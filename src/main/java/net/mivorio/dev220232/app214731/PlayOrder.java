/*
 * Playlist.next reads this and, under SHUFFLE, picks a random track other than the current one.
 */
package net.mivorio.dev220232.app214731;

/** The order in which a playlist moves to its next track. */
public enum PlayOrder {
    SEQUENTIAL, SHUFFLE
}
