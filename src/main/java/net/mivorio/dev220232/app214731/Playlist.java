/*
 * Holds an ordered AudioItem list and a cursor, currentIndex, where -1 means no current track.
 * Lookups go through isValidIndex, so an out-of-range index gives null or -1 and never throws.
 * next and previous move the cursor according to repeatMode and shuffleMode, and for next also
 * according to whether the advance was automatic or the user's. Identity works three ways:
 * isSamePlaylist compares ids, needsUpdate finds a different object with the same id, and matches
 * requires the very object. writeToParcel and CREATOR must keep one field order.
 */
package net.mivorio.dev220232.app214731;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * A board's list of tracks with its current track, repeat mode and play order. Its id and name
 * are the board's asset folder ("AudioN/playlist_214731_220232_N"). It travels to the playlist
 * manager and back as a Parcelable extra, and the playback service keeps the very object a board
 * hands it.
 */
public final class Playlist implements Parcelable {
    /**
     * One generator is shared by all playlists for shuffle picks.
     */
    private static final Random RANDOM = new Random();

    private final String id;
    private final String name;
    /**
     * This is the list the constructor was given, not a copy, so later changes to that list show
     * here.
     */
    final List<AudioItem> items;
    /**
     * setCurrentIndex keeps this at -1 or a valid index, while CREATOR sets it straight from the
     * parcel.
     */
    private int currentIndex = -1;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlayOrder shuffleMode = PlayOrder.SEQUENTIAL;
    private ExpandMode expandMode = ExpandMode.MANUAL;
    private String owner;

    Playlist(String id, String name, List<AudioItem> items, ExpandMode expandMode,
            PlayOrder shuffleMode, RepeatMode repeatMode, String owner) {
        this.id = id;
        this.name = name;
        this.items = items;
        this.expandMode = expandMode;
        this.shuffleMode = shuffleMode;
        this.repeatMode = repeatMode;
        this.owner = owner;
    }

    /** True when the board's tracks hold a podcast, which the playlist manager must expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // The loop stops at the shorter array, so a type with no matching file is ignored. The
        // type test ignores case, and a podcast with an empty file does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (PlayerType.PODCAST.name().equalsIgnoreCase(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Nothing to prepare: playlists are compared as they are. */
    static void prepare() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The asset folder of the playlist's sounds. */
    public String getFolder() {
        return name;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the track at index, the key the download cache knows it by. */
    public String getEntry(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.getUri();
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An invalid index, such as 5 in a 3-track list, clears the current track to -1 instead of
        // keeping the old one.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 guard means no position is current when there is no current track.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        // The first match wins, so duplicate uris give the lowest index; a uri not found gives -1.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track. A track that ended (AUTOMATIC) is replayed under ONE_TRACK; past
     * the last track the playlist wraps under ALL_TRACKS (and, for the user's next, ONE_TRACK)
     * and otherwise stays where it is. Returns false when there is no next track.
     */
    public boolean next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        // Under ONE_TRACK an ended track stays current, and true tells the caller to replay it; a
        // user's next falls through and moves on.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        int next;
        // Shuffle always finds a next track, whatever the repeat mode, and a one-track list falls
        // through to the sequential rules.
        if (shuffleMode == PlayOrder.SHUFFLE && items.size() > 1) {
            // The random offset of 1 to size-1 steps never lands on the current track. With 4
            // tracks and current 2, nextInt(3) gives 0, 1 or 2, which lead to 3, 0 or 1.
            next = (currentIndex + 1 + RANDOM.nextInt(items.size() - 1)) % items.size();
        } else if (currentIndex + 1 < items.size()) {
            next = currentIndex + 1;
        } else if (repeatMode == RepeatMode.ALL_TRACKS
                || (mode == AdvanceMode.MANUAL && repeatMode == RepeatMode.ONE_TRACK)) {
            next = 0;
        } else {
            return false;
        }
        currentIndex = next;
        return true;
    }

    /**
     * Moves to the previous track; before the first it wraps to the last unless repeat is OFF.
     * Returns false when there is no previous track.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // Shuffle plays no part here. From 3 the cursor goes to 2. At 0 or -1 it wraps to the last
        // track under any repeat mode other than OFF. Under OFF, -1 starts at 0, and 0 has nothing
        // before it.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode != RepeatMode.OFF) {
            currentIndex = items.size() - 1;
        } else if (currentIndex == -1) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public PlayOrder getShuffleMode() {
        return shuffleMode;
    }

    public void setShuffleMode(PlayOrder shuffleMode) {
        this.shuffleMode = shuffleMode;
    }

    public ExpandMode getExpandMode() {
        return expandMode;
    }

    /** The class name of the board the playlist belongs to. */
    public String getOwner() {
        return owner;
    }

    /** True when other is this board's playlist, whatever its tracks and current track. */
    public boolean isSamePlaylist(Playlist other) {
        // Objects.equals makes two playlists with null ids count as the same.
        return other != null && Objects.equals(id, other.id);
    }

    /** True when other is this board's playlist but another copy of it, which should replace this one. */
    public boolean needsUpdate(Playlist other) {
        // The identity test keeps an object from counting as its own update.
        return other != this && isSamePlaylist(other);
    }

    /**
     * True only when other is this very object, as the service holds it; any other copy, even of
     * the same tracks, is not, and needs the current track carried over.
     */
    public boolean matches(Object other) {
        return this == other;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order must match CREATOR's reads exactly, and the enums travel as their names.
        out.writeString(id);
        out.writeString(name);
        out.writeTypedList(items);
        out.writeInt(currentIndex);
        out.writeString(repeatMode.name());
        out.writeString(shuffleMode.name());
        out.writeString(expandMode.name());
        out.writeString(owner);
    }

    public static final Parcelable.Creator<Playlist> CREATOR = new Parcelable.Creator<Playlist>() {
        @Override
        public Playlist createFromParcel(Parcel in) {
            String id = in.readString();
            String name = in.readString();
            List<AudioItem> items = new ArrayList<>();
            in.readTypedList(items, AudioItem.CREATOR);
            int current = in.readInt();
            // valueOf throws on a null or unknown name, so every enum name written must still
            // exist when it is read back.
            RepeatMode repeatMode = RepeatMode.valueOf(in.readString());
            PlayOrder shuffleMode = PlayOrder.valueOf(in.readString());
            ExpandMode expandMode = ExpandMode.valueOf(in.readString());
            // The owner is the last string, read inside the constructor call to match the write
            // order.
            Playlist playlist = new Playlist(id, name, items, expandMode, shuffleMode, repeatMode, in.readString());
            // The index is set directly rather than through setCurrentIndex, so the parceled
            // value, -1 included, comes back as it was.
            playlist.currentIndex = current;
            return playlist;
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };
}
