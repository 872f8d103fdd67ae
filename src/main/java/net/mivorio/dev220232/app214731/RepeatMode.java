/*
 * Lists the choices for what playback does once a track finishes.
 */
package net.mivorio.dev220232.app214731;

/** What happens when a track ends: stop after the last, replay the track, or wrap around. */
public enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
}
