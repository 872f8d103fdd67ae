/*
 * A single callback reports the outcome of one tag read.
 */
package net.mivorio.dev220232.app214731;

/** Told, on the main thread, what a track's tags hold: null when they could not be read. */
public interface MetadataListener {
    void onMetadataLoaded(MediaMetadata metadata);
}
