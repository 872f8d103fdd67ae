/*
 * A thread-safe map of cache entries keyed by uri, kept in insertion order. Readers never add
 * entries; setters create them through entry(). The same binary format serves the cache file
 * through write/read and the Parcel through writeToParcel/CREATOR, so the two formats cannot drift
 * apart.
 */
package net.mivorio.dev220232.app214731;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's entries. Setting a status, path or saved mark for an unknown uri adds its
 * entry. Thread-safe: the sync tasks use it from their worker threads. Saved to and loaded from a
 * board's cache file by AudioCacheSaver and AudioCacheLoader.
 */
public final class AudioCacheMap implements ActiveLoader, Parcelable {
    /** The placeholder a cache service replaces with a map of its own when it is created. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();
    /**
     * read rejects any file whose first int differs from this value.
     */
    private static final int FORMAT_VERSION = 1;
    /** The directory downloads go to, set by the cache service. */
    static volatile String cacheDirectory = "";

    /**
     * A LinkedHashMap, so write emits entries in the order they were first added.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private CacheCallback callback;

    public AudioCacheMap() {
    }

    /**
     * Callers hold this map's lock, or own the map alone as read does.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public String getCachePath() {
        return cacheDirectory;
    }

    @Override
    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri gets CacheItem.empty() and no entry is added.
        return item != null ? item : CacheItem.empty();
    }

    /** A name made from a hash of the uri, with the extension of its last path segment. */
    @Override
    public String getFileName(String uri) {
        try {
            StringBuilder name = new StringBuilder();
            // Hex-encoding the 20-byte SHA-1 digest gives 40 characters, the same for every call
            // with the same uri.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(uri.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
            // For a uri such as one ending in "/song.MP3", the last segment is "song.MP3" and
            // ".mp3" is appended. A segment ending in "x.mp3?y=1" fails the pattern and gets no
            // extension.
            String last = uri.substring(uri.lastIndexOf('/') + 1);
            int dot = last.lastIndexOf('.');
            if (dot >= 0 && last.substring(dot).matches("\\.[A-Za-z0-9]{1,5}")) {
                name.append(last.substring(dot).toLowerCase());
            }
            return name.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized boolean isSaved(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri counts as not saved.
        return item != null && item.saved;
    }

    @Override
    public synchronized void setSaved(String uri, boolean saved) {
        entry(uri).saved = saved;
    }

    @Override
    public synchronized CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheState.NONE;
    }

    @Override
    public synchronized void setStatus(String uri, CacheState status) {
        entry(uri).state = status;
        // The callback runs while this map's lock is held.
        if (callback != null) {
            callback.onStatusChanged(uri, status);
        }
    }

    @Override
    public synchronized void setProgress(String uri, int progressPercent) {
        entry(uri).progress = progressPercent;
    }

    @Override
    public synchronized void setItemStatusProgress(String uri, int progressPercent, CacheState status) {
        // Both calls reenter the same lock, so no other thread sees the progress without the
        // status.
        setProgress(uri, progressPercent);
        setStatus(uri, status);
    }

    @Override
    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri gives "" and no entry is added.
        return item != null ? item.path : "";
    }

    @Override
    public synchronized void setPath(String uri, String filePath) {
        entry(uri).path = filePath;
    }

    @Override
    public String makePath(String uri) {
        return cacheDirectory + "/" + getFileName(uri);
    }

    @Override
    public synchronized void setCallback(CacheCallback callback) {
        this.callback = callback;
    }

    /** Writes the entries as: version, count, then uri, path, saved, state and progress of each. */
    synchronized void write(DataOutputStream out) throws IOException {
        // writeUTF limits each string to 65535 encoded bytes; a longer one throws an IOException.
        out.writeInt(FORMAT_VERSION);
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.uri);
            out.writeUTF(item.path);
            out.writeBoolean(item.saved);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        if (in.readInt() != FORMAT_VERSION) {
            throw new IOException("Unknown cache file version");
        }
        AudioCacheMap map = new AudioCacheMap();
        // Duplicate uris merge into one entry where the last values win. A count of zero or less
        // gives an empty map.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.entry(in.readUTF());
            item.path = in.readUTF();
            item.saved = in.readBoolean();
            // An unknown name throws IllegalArgumentException, not IOException.
            item.state = CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Parcels the entries in the format of the cache file. */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // write takes the lock, so the parcel gets a consistent snapshot.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        out.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                // Reads the byte array writeToParcel wrote, so it inherits read's version check.
                return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
