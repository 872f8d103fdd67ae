/*
 * Reads artist, album and year from a MediaMetadataRetriever once, at construction, so the getters
 * return those stored values and do not touch the retriever again.
 */
package net.mivorio.dev220232.app214731;

import android.media.MediaMetadataRetriever;

/** The artist, album and year a track's tags give; each may be null. */
public final class MediaMetadata {
    private final String artist;
    private final String album;
    private final String year;

    /**
     * The retriever must already have a data source; extractMetadata gives null for a tag the
     * track lacks.
     */
    MediaMetadata(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}
