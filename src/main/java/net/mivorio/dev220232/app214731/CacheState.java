/*
 * Mixes download steps with the playback states that BoardCacheSyncTask sets.
 */
package net.mivorio.dev220232.app214731;

/** Where a track stands in the download cache and in playback; its name is the STATUS extra. */
public enum CacheState {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
}
