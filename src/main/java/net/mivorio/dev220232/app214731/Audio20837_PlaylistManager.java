/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome by broadcast. Each request sets a PlaylistStatus that is kept in a field
 * and also written to a private SharedPreferences file, so the static status checks can read
 * progress from any ContextWrapper. Loading reads through a PlaylistStore and rejects copies older
 * than a maximum age. Expanding builds a new playlist from four string-array resources through a
 * PlaylistExpander and can then save it. A CANCEL intent is handled on the main thread in
 * onStartCommand, which flags volatile fields that the worker checks after each task.
 */
package net.mivorio.dev220232.app214731;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * IntentService handles one intent at a time on a single worker thread, so LOAD, EXPAND and SAVE
 * never overlap within one instance, while onStartCommand and onDestroy run on the main thread.
 */
public class Audio20837_PlaylistManager extends IntentService {

    // Actions supported
    private static final String ACTION_LOAD =
            "net.mivorio.dev220232.app214731.Audio20837.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "net.mivorio.dev220232.app214731.Audio20837.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "net.mivorio.dev220232.app214731.Audio20837.PlaylistManager.action.SAVE";

    /**
     * CANCEL is acted on in onStartCommand before the intent is queued; the queued copy later
     * reaches onHandleIntent, whose branch for it is empty. An action matching none of the four
     * constants is ignored the same way.
     */
    private static final String ACTION_CANCEL =
            "net.mivorio.dev220232.app214731.Audio20837.PlaylistManager.action.CANCEL";

    // Extras

    private static final String EXTRA_PLAYLIST =
            "net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST";

    /**
     * Names the stored playlist for LOAD and SAVE and the save target for EXPAND; it is echoed
     * back in loaded, not-loaded, saved and error broadcasts when present.
     */
    private static final String EXTRA_FILENAME =
            "net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME";

    /**
     * Read as a long in milliseconds; a value of zero or less turns the age check in loadPlaylist
     * off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "net.mivorio.dev220232.app214731.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Honoured only when the filename extra is not the empty string; a null filename still passes
     * that test and then fails inside savePlaylist.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "net.mivorio.dev220232.app214731.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The four resource-id extras default to 0 when absent and are passed straight to
     * Resources.getStringArray.
     */
    private static final String EXTRA_FILES_RES_ID =
            "net.mivorio.dev220232.app214731.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "net.mivorio.dev220232.app214731.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "net.mivorio.dev220232.app214731.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "net.mivorio.dev220232.app214731.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Sent with expanded and error broadcasts so receivers can tell which playlist an expand
     * result belongs to.
     */
    private static final String EXTRA_PLAYLIST_ID =
            "net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Carries PlaylistStatus.name(), so receivers can map it back with PlaylistStatus.valueOf.
     */
    private static final String EXTRA_STATUS =
            "net.mivorio.dev220232.app214731.PlaylistManager.extra.STATUS";

    // Broadcast actions published
    private static final String BROADCAST_PLAYLIST_LOADED =
            "net.mivorio.dev220232.app214731.Audio20837.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loading finished without cancellation but produced no playlist: missing file, read
     * failure or stale copy.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "net.mivorio.dev220232.app214731.Audio20837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "net.mivorio.dev220232.app214731.Audio20837.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Shared by every failing and cancelled path of load, expand and save; which extras it carries
     * depends on the caller.
     */
    private static final String BROADCAST_ERROR =
            "net.mivorio.dev220232.app214731.Audio20837.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "net.mivorio.dev220232.app214731.Audio20837.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // The tasks this service runs
    private volatile PlaylistStore store;
    /**
     * Both task fields are written on the worker thread and read or cancelled from the main thread
     * in onStartCommand and onDestroy, hence volatile. Each new request replaces the previous
     * object, so they describe only the latest load, save or expand.
     */
    private volatile PlaylistExpander expander;

    // Indicates that the service was stopped (task cancelled)
    private volatile boolean cancelled;

    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it, so the status must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio20837_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio20837_PlaylistManager");
    }

    /**
     * Returns the playlist only when loading succeeds and the saved copy is young enough.
     * Otherwise it returns null and the status records why. If the store was cancelled, the
     * status is left as the caller set it; if it failed without throwing, it is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist playlist = null;

        store = new PlaylistStore();
        if (store != null) {
            try {
                // The clock is read before the load, so age is measured from when the request
                // started rather than from when reading ended.
                long now = System.currentTimeMillis();

                store.load(this, filename);

                if (store.isCancelled()) {  // If loading was cancelled
                } else if (store.hasFailed()) {  // If loading failed
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else { // Done with success
                    // Example: with the one-day limit of 86,400,000 ms and a stored timestamp
                    // 90,000,000 ms before now, age exceeds the limit, so the status becomes STALE
                    // and null is returned. A timestamp in the future gives a negative age and is
                    // also STALE.
                    long age = now - store.timestamp;
                    if (max_age_millisecs > 0 && (age < 0 || age > max_age_millisecs))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file is told apart from other read errors so NOT_FOUND can reach
                // receivers in the not-loaded broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status field at send time, so callers set the failing or cancelled status first.
     * Filename and playlist id are attached only when non-null, so receivers must allow either to
     * be absent.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlist_id != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);

        sendBroadcast(broadcast);
    }

    /**
     * Invalid input (null playlist, null or empty filename), a thrown IOException, and a store
     * that ends cancelled or failed all reach the same tail: ERROR_SAVING and an error broadcast
     * with the filename. Success sets SAVED, broadcasts and returns before that tail.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // While the status is SAVING, onDestroy leaves this store running so the write can
            // finish.
            setStatus(PlaylistStatus.SAVING);
            // The store is rebuilt around the playlist to save, replacing any store left from an
            // earlier load.
            store = new PlaylistStore(playlist);
            if (store == null)
                return;
            try {
                store.save(this, filename);
                // A save that was cancelled, or failed without throwing, is not reported as saved.
                if (store.isCancelled() || store.hasFailed())
                    throw new IOException("Playlist not saved to " + filename);

                setStatus(PlaylistStatus.SAVED);

                // Broadcast a message that we saved the playlist
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                broadcast.putExtra(EXTRA_FILENAME, filename);

                sendBroadcast(broadcast);
                // Returning here keeps a successful save from falling through to the error tail
                // below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory status and the persisted copy together; commit writes synchronously, so
     * a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(
                "net.mivorio.dev220232.app214731.Audio20837.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The three static checks read only the persisted status, so they work from any component
     * holding a ContextWrapper, without a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that is not the name of a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences(
                "net.mivorio.dev220232.app214731.Audio20837.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread, possibly while onHandleIntent is still working, so it only flags
     * the tasks and leaves the worker to notice. The store is stopped by setting its state field
     * directly, while the expander uses its own cancel method.
     */
    @Override
    public void onDestroy() {
        // Cancel any tasks that haven't finished,
        // but not the store while a playlist is being saved

        if (status != PlaylistStatus.SAVING &&
                store != null &&
                (store.isPending() || store.isRunning())) {
            store.state = TaskState.CANCELLED;
        }

        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread. Each branch first sets an in-progress status that the static
     * checks can see, then reports its result by broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the limit is one day converted to milliseconds:
                // 86,400,000.
                final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS));

                // An empty filename counts as missing. In the error broadcast a null filename
                // leaves the extra out, while an empty one is sent as is.
                if (filename == null || "".equals(filename)) {  // No filename was given
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, max_age_millisecs);

                    // Cancellation is checked before the result, so a cancelled run is reported as
                    // CANCELLED_LOADING even if a playlist was read. The expander field still
                    // holds any expander from an earlier EXPAND in this instance, and the
                    // cancelled flag is never cleared, so either can make this load count as
                    // cancelled.
                    if (cancelled ||
                            (store != null && store.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // If a task was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null == playlist) { // If there's a problem
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);

                        sendBroadcast(broadcast);
                    } else if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The playlist travels as a parcelable extra, so receivers get it without
                        // reading storage themselves.
                        broadcast.putExtra(EXTRA_PLAYLIST, playlist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);

                        sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The id is read up front so every later error broadcast can name the playlist.
                final Playlist playlist_in = intent.getParcelableExtra(EXTRA_PLAYLIST);
                String playlist_id = null;
                if (playlist_in != null)
                    playlist_id = playlist_in.getId();

                if (playlist_in == null) {    // If nothing was given
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Because "".equals(null) is false, a null filename with the flag set still
                    // calls savePlaylist, which then reports ERROR_SAVING.
                    final boolean save_after_expanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // EXPAND THE PLAYLIST

                    Playlist playlist_out;
                    // Checked once, before any resource is read; a cancel arriving later is seen
                    // only through the expander.
                    if (cancelled) {
                        // If the service was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_in.getId());
                        return;
                    } else if (playlist_in != null) {
                        final Resources rsrcs = getResources();
                        if (rsrcs == null) {
                            playlist_out = null;
                        } else {
                            // A new expander is made for each request and stored in the field so
                            // onStartCommand and onDestroy can cancel it while build runs.
                            expander = new PlaylistExpander(playlist_in.getId(), playlist_in.getName());
                            if (expander != null) {
                                try {
                                    final String[] files = rsrcs.getStringArray(files_res_id);
                                    final String[] titles = rsrcs.getStringArray(titles_res_id);
                                    final String[] descriptions = rsrcs.getStringArray(descriptions_res_id);
                                    final String[] track_types = rsrcs.getStringArray(track_types_res_id);
                                    // Expand, shuffle and repeat modes and the owner are copied
                                    // from the input playlist, and the four resource arrays become
                                    // the tracks, passed in the order files, titles, descriptions,
                                    // track types.
                                    playlist_out = expander.
                                            setExpandMode(playlist_in.getExpandMode()).
                                            setShuffleMode(playlist_in.getShuffleMode()).
                                            setOwner(playlist_in.getOwner()).
                                            setRepeatMode(playlist_in.getRepeatMode()).
                                            setTracks(files, titles, descriptions, track_types).
                                            build();
                                } catch (Resources.NotFoundException e) {
                                    // An array id that was not given is 0, which names no array: the expansion fails.
                                    playlist_out = null;
                                }
                            } else {
                                playlist_out = null;
                            }
                        }
                    } else {
                        playlist_out = null;
                    }

                    // Cancellation is tested first, so an expand cancelled during build is
                    // reported as CANCELLED_EXPANDING rather than as an error or a success.
                    if (expander != null && expander.isCancelled()) {
                        // If expanding was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (playlist_out == null) { // If there's a problem
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist_out != null) {
                            // The expanded playlist is broadcast before any save, so receivers get
                            // it even if the save then fails; the save sends its own saved or
                            // error broadcast.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            broadcast.putExtra(EXTRA_PLAYLIST, playlist_out);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_out.getId());

                            sendBroadcast(broadcast);
                        }
                        if (save_after_expanding) {
                            savePlaylist(playlist_out, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before the extras are read, so the static checks and onDestroy see
                // a save in progress from the start; savePlaylist sets it again or changes it to
                // ERROR_SAVING if the inputs are unusable.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread for every start request, so a cancel takes effect while an earlier
     * intent may still be running on the worker; the fields set here are volatile so the worker
     * sees them.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stop and cancel any tasks that haven't finished
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {

                // Nothing in this class resets the flag, so it stays set for every later intent
                // this instance handles.
                cancelled = true;

                if (store != null) {
                    store.state = TaskState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf asks the system to stop the service, which leads to onDestroy.
                stopSelf();
            }
        }

        // The superclass still queues this intent, which is why onHandleIntent has a CANCEL branch
        // that does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
