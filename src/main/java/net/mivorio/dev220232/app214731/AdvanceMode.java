/*
 * Two constants only; the caller passes one to say why the playlist moves.
 */
package net.mivorio.dev220232.app214731;

/** Why a playlist moves on: MANUAL for the user's next, AUTOMATIC when a track has ended. */
public enum AdvanceMode {
    MANUAL, AUTOMATIC
}
