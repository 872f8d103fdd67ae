/*
 * MANUAL is its only value, so no other expansion mode can be chosen.
 */
package net.mivorio.dev220232.app214731;

/** How a playlist with podcasts is expanded: MANUAL means on request, by the playlist manager. */
public enum ExpandMode {
    MANUAL
}
