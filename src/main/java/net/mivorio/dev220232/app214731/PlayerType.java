/*
 * Four track kinds with two tests: only STREAM counts as live and only ASSET as local, so FILE and
 * PODCAST are neither.
 */
package net.mivorio.dev220232.app214731;

/**
 * The kind of a track: a sound in the board's assets, an audio file on the web (downloadable), a
 * live SHOUTcast stream, or a podcast feed that expands into its episodes.
 */
public enum PlayerType {
    ASSET, FILE, STREAM, PODCAST;

    public boolean isLiveStream() {
        return this == STREAM;
    }

    public boolean isLocal() {
        return this == ASSET;
    }
}
