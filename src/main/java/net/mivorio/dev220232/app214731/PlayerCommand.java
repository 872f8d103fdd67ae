/*
 * PlayerController.supports takes one of these, though it gives the same answer for each.
 */
package net.mivorio.dev220232.app214731;

/** What the playback service may ask of its player. */
public enum PlayerCommand {
    START, PAUSE, SEEK_TO
}
