/*
 * Lists the states a playlist manager moves through while loading, expanding and saving a
 * playlist, and how each ended.
 */
package net.mivorio.dev220232.app214731;

/** What a playlist manager is doing or last did; stored by name in its STATUS preference. */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
