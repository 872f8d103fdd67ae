/*
 * Contract for the download cache's per-uri entries, implemented by AudioCacheMap, where every
 * setter takes the uri of the entry it changes.
 */
package net.mivorio.dev220232.app214731;

/** The download cache's entries, keyed by the uri of the track they hold. */
public interface ActiveLoader {
    /** The directory the downloaded files go to. */
    String getCachePath();

    boolean contains(String uri);

    CacheItem getItem(String uri);

    String getFileName(String uri);

    boolean isSaved(String uri);

    void setSaved(String uri, boolean saved);

    CacheState getStatus(String uri);

    void setStatus(String uri, CacheState status);

    void setProgress(String uri, int progressPercent);

    /**
     * In AudioCacheMap, progress is set before status, so the status callback already sees the new
     * progress.
     */
    void setItemStatusProgress(String uri, int progressPercent, CacheState status);

    /** The path the entry's file is downloaded to, or "" when none is set. */
    String getFilePath(String uri);

    void setPath(String uri, String filePath);

    /** A path in the cache directory that no other uri gets. */
    String makePath(String uri);

    /**
     * In AudioCacheMap the callback hears every status change and runs on the thread that made the
     * change.
     */
    void setCallback(CacheCallback callback);
}
