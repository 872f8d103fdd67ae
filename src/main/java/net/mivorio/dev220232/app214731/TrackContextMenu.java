/*
 * Adds the shared track entries to a board's context menu. Each entry's group id tells which
 * action it is, and its item id carries the track's list position.
 */
package net.mivorio.dev220232.app214731;

import android.view.ContextMenu;

/**
 * The context-menu entries that every board's onContextItemSelected serves beyond its ringtone
 * and share entries: track info, the download entries for a downloadable track, play, and pause,
 * stop and reset for the track playing.
 */
final class TrackContextMenu {
    private TrackContextMenu() {
    }

    static void addEntries(ContextMenu menu, int position, AudioItem item, boolean playing) {
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        // A null item, or one that cannot be cached or is a live stream, gets no download entries.
        if (item != null && item.isCacheable() && !item.getSource().isLiveStream()) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
        }
        menu.add(15, position, 0, R.string.audio_context_menu_play);
        // Pause, stop and reset appear only when the caller says this track is playing.
        if (playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_reset);
        }
    }
}
