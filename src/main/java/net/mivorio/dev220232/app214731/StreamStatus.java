/*
 * Holds one unchanging snapshot of a stream server's figures. The values are set once in the
 * package-private constructor and read through the getters; a single shared EMPTY instance stands
 * for no data.
 */
package net.mivorio.dev220232.app214731;

/**
 * The status of a SHOUTcast stream, as its /7.html page gives it: whether it is on the air, its
 * listeners, its bitrate and the song playing (the description).
 */
public final class StreamStatus {
    /**
     * All zeros and an empty description. A new object built with the same values is still a
     * different instance, so callers must use empty() and not build their own.
     */
    private static final StreamStatus EMPTY = new StreamStatus(0, 0, 0, 0, 0, 0, "");

    private final int online;
    private final int currentListeners;
    private final int uniqueListeners;
    private final int peakListeners;
    private final int maxListeners;
    private final int bitrate;
    private final String description;

    StreamStatus(int online, int currentListeners, int uniqueListeners, int peakListeners,
            int maxListeners, int bitrate, String description) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        // A null description becomes the empty string, so getDescription never returns null.
        this.description = description == null ? "" : description;
    }

    /** The one status that stands for "unknown"; callers compare with it by identity. */
    public static StreamStatus empty() {
        return EMPTY;
    }

    /** Non-zero when the stream is on the air. */
    public int getOnline() {
        return online;
    }

    public int getCurrentListeners() {
        return currentListeners;
    }

    public int getUniqueListeners() {
        return uniqueListeners;
    }

    public int getPeakListeners() {
        return peakListeners;
    }

    public int getMaxListeners() {
        return maxListeners;
    }

    public int getBitrate() {
        return bitrate;
    }

    /** The title of the song playing; never null. */
    public String getDescription() {
        return description;
    }
}
