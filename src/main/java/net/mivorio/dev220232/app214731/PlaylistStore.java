/*
 * Keeps one playlist as a JSON file in app-private storage. save writes the playlist passed to the
 * constructor, stamped with the current time under savedAt. load reads a file into memory and
 * copies its savedAt into timestamp. getPlaylist then rebuilds a Playlist from that loaded JSON,
 * so it needs a successful load first. state, read through the is and has methods, goes from
 * PENDING to RUNNING and then to FINISHED or FAILED; a CANCELLED written while running is kept.
 */
package net.mivorio.dev220232.app214731;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saves a playlist to, and loads it from, a JSON file in the app's private storage, with the
 * time it was saved. A missing file gives FileNotFoundException.
 */
public final class PlaylistStore {
    /**
     * Volatile, so a value written on one thread is seen by a thread that polls the is and has
     * methods.
     */
    volatile TaskState state = TaskState.PENDING;
    /** When the loaded file was saved, in milliseconds since the epoch. */
    long timestamp;
    /**
     * Only the second constructor sets it, and only save reads it.
     */
    private Playlist playlist;
    /**
     * The parsed file from the last load; getPlaylist reads it.
     */
    private JSONObject json;

    public PlaylistStore() {
    }

    public PlaylistStore(Playlist playlist) {
        this.playlist = playlist;
    }

    public void load(Context context, String filename) throws IOException {
        state = TaskState.RUNNING;
        try (InputStream in = context.openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads the whole file into memory in 8 KB chunks; read returns -1 at the end of the
            // file, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            // Text that is not a JSON object, or a missing savedAt, throws JSONException, which is
            // rethrown as an IOException naming the file.
            json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
            timestamp = json.getLong("savedAt");
        } catch (JSONException e) {
            state = TaskState.FAILED;
            throw new IOException("Unreadable playlist file " + filename, e);
        } catch (IOException e) {
            state = TaskState.FAILED;
            throw e;
        }
        // Reached only on success; a state changed away from RUNNING in the meantime, such as
        // CANCELLED, is left as it is.
        if (state == TaskState.RUNNING) {
            state = TaskState.FINISHED;
        }
    }

    public void save(Context context, String filename) throws IOException {
        state = TaskState.RUNNING;
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                // Each item becomes an object holding its uri, its tags and the enum name of its
                // source, which getPlaylist turns back with PlayerType.valueOf.
                items.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
                        .put("description", item.getDescription()).put("artist", item.getArtist())
                        .put("album", item.getAlbum()).put("year", item.getYear())
                        .put("source", item.getSource().name()));
            }
            // Enums are stored by name; shuffleMode holds the name from getShuffleMode and is read
            // back as a PlayOrder.
            JSONObject json = new JSONObject().put("savedAt", System.currentTimeMillis())
                    .put("id", playlist.getId()).put("name", playlist.getName())
                    .put("currentIndex", playlist.getCurrentIndex())
                    .put("repeatMode", playlist.getRepeatMode().name())
                    .put("shuffleMode", playlist.getShuffleMode().name())
                    .put("expandMode", playlist.getExpandMode().name())
                    .put("owner", playlist.getOwner()).put("items", items);
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            // A cancel that came while writing stays visible to the caller.
            if (state == TaskState.RUNNING) {
                state = TaskState.FINISHED;
            }
        } catch (JSONException e) {
            state = TaskState.FAILED;
            throw new IOException(e);
        }
    }

    /** The playlist of the loaded file. */
    public Playlist getPlaylist(Context context) throws IOException {
        try {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // Only uri and source are required; missing tags come back as null.
                items.add(new AudioItem(item.getString("uri"), item.optString("title", null),
                        item.optString("description", null), item.optString("artist", null),
                        item.optString("album", null), item.optString("year", null),
                        PlayerType.valueOf(item.getString("source"))));
            }
            Playlist loaded = new Playlist(json.getString("id"), json.getString("name"), items,
                    ExpandMode.valueOf(json.getString("expandMode")),
                    PlayOrder.valueOf(json.getString("shuffleMode")),
                    RepeatMode.valueOf(json.getString("repeatMode")), json.optString("owner", null));
            // Set after construction, as the constructor takes no index.
            loaded.setCurrentIndex(json.getInt("currentIndex"));
            return loaded;
        } catch (JSONException | IllegalArgumentException e) {
            // A missing key or an enum name that no longer exists fails the whole playlist; state
            // is not touched here.
            throw new IOException("Unreadable playlist", e);
        }
    }

    public boolean isPending() {
        return state == TaskState.PENDING;
    }

    public boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    public boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    public boolean hasFailed() {
        return state == TaskState.FAILED;
    }
}
