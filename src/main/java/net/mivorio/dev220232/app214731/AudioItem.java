/*
 * Immutable value class for a track, with accessors, identity rules and Parcelable support.
 */
package net.mivorio.dev220232.app214731;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. Its uri is an asset name under the playlist's folder, or an http(s)
 * URL of an audio file or a live stream. It travels between the boards and the services as a
 * Parcelable extra.
 */
public final class AudioItem implements Parcelable {
    private static final AudioItem EMPTY = new AudioItem("", "", "", null, null, null, PlayerType.ASSET);

    private final String uri;
    private final String title;
    private final String description;
    private final String artist;
    private final String album;
    private final String year;
    private final PlayerType source;

    /**
     * Artist, album and year may be null; the Parcel carries null strings.
     */
    AudioItem(String uri, String title, String description, String artist, String album,
            String year, PlayerType source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.source = source;
    }

    public String getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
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

    /** The kind of this track. */
    public PlayerType getSource() {
        return source;
    }

    public boolean isAsset() {
        return source == PlayerType.ASSET;
    }

    /** True for an audio file on the web, which the cache can download. */
    public boolean isCacheable() {
        // Only the FILE kind qualifies; assets and other kinds do not.
        return source == PlayerType.FILE;
    }

    /** True when the share text names the uri too: anything that is not one of the app's sounds. */
    public boolean shareIncludesUri() {
        return source != PlayerType.ASSET;
    }

    /** The shared item that stands for "no item" and matches no track of a playlist. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe: two nulls are the same, and a null never matches an item.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return Objects.equals(a, b);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Identity is uri, title and kind only. Two items that differ just in description, artist,
        // album or year are equal.
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && source == other.source;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal items hash alike.
        return Objects.hash(uri, title, source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order of these writes must match the order of the reads in CREATOR.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The kind is restored by name, so renaming a PlayerType constant breaks parcels made
            // before the rename.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), PlayerType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
