/*
 * These names travel as strings in an intent extra, so renaming a constant changes what receivers
 * see.
 */
package net.mivorio.dev220232.app214731;

/** The state of the playback service's player; its name is the STATE extra of STATE_CHANGED. */
public enum PlayerState {
    Stopped, Preparing, Playing, Paused
}
