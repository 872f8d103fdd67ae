/*
 * NoFocusNoDuck is the starting state and the one stop returns to.
 */
package net.mivorio.dev220232.app214731;

/** Whether the playback service holds audio focus, or may play ducked. */
public enum FocusState {
    NoFocusNoDuck, NoFocusCanDuck, Focused
}
