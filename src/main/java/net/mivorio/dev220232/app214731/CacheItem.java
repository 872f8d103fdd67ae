/*
 * Fields are package-private and mutable, so code in this package updates an entry in place; only
 * uri is fixed.
 */
package net.mivorio.dev220232.app214731;

/** One entry of the download cache: where its file goes, whether it is there, and its state. */
public final class CacheItem {
    /**
     * empty() returns this one shared instance on every call, so its fields must never be changed.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    final String uri;
    String path = "";
    boolean saved;
    CacheState state = CacheState.NONE;
    int progress;

    CacheItem(String uri) {
        this.uri = uri;
    }

    /** The entry of a uri the cache does not hold. */
    public static CacheItem empty() {
        return EMPTY;
    }

    /** True when the file was downloaded completely. */
    public boolean isSaved() {
        return saved;
    }

    public CacheState getState() {
        return state;
    }
}
