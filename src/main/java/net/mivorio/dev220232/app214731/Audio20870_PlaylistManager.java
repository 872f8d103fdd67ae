/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast whose extras carry a status name, a filename, a playlist
 * id or the playlist itself. Every step goes through setStatus, which keeps the status in a field
 * and commits it to this class's private preferences, so the static is...Expanding helpers can
 * answer from any context without binding. onStartCommand, on the main thread, sees a CANCEL
 * intent as soon as it arrives, raises the cancelled flag and cancels the current store or
 * expander; onHandleIntent checks these after the work returns. An expand can chain into a save of
 * its result.
 */
package net.mivorio.dev220232.app214731;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio20870_PlaylistManager extends IntentService {

    /**
     * Last status passed to setStatus; error and not-loaded broadcasts copy its name, so each path
     * sets the status before it broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Store of the latest load or save, replaced on each one; kept in a volatile field so
     * onStartCommand and onDestroy on the main thread can cancel it while the worker uses it.
     */
    private volatile PlaylistStore store;
    /**
     * Expander of the latest expand, kept for the same cross-thread cancellation; it stays set
     * after the expand ends, and a later load checks it too.
     */
    private volatile PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so afterwards every load with a
     * filename and every expand with a playlist handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;


    public Audio20870_PlaylistManager() {
        super("Audio20870_PlaylistManager");
    }


    /**
     * Returns null on cancellation, failure, a missing file, an I/O error or a stale file. Status
     * becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING (also when the store fails without
     * throwing), and is left unchanged on cancellation. A maxAgeMillis of zero or less accepts any age.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis) {
        Playlist playlist = null;

        // Put in the field before load starts so a cancel arriving during the read reaches this
        // store.
        store = new PlaylistStore();
        if(null != store) {
            try {
                // The clock is read before the load, so age counts from the start of the read; a
                // file stamped 1,000 ms before this moment has age 1,000 however long the read
                // takes.
                long thisTime = System.currentTimeMillis();
                store.load(this, filename);
                if(store.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if(store.isCancelled() || store.hasFailed())
                    return playlist;

                // With the default limit of 86,400,000 ms, age 3,600,000 gives FRESH and age
                // 90,000,000 gives STALE; a timestamp later than thisTime makes age negative,
                // which is STALE unless maxAgeMillis is zero or less.
                long age = thisTime - store.timestamp;
                if(maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    playlist = store.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else setStatus(PlaylistStatus.STALE);
            } catch(FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so Java requires this catch
                // first; it is what reports a missing file as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The status extra is always present, while filename and id are added only when non-null, so
     * receivers must treat both as optional.
     */
    private void broadcastError(final String filename,
                                final String id) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev220232.app214731.Audio20870.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.STATUS"
                    , status.name());
        if(null != filename)
            intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME"
                        , filename);
        if(null != id) {
            intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST_ID"
                    , id);
        }
        sendBroadcast(intent);
    }

    /**
     * Shared by the SAVE action and by an expand that asks to save; each call sends exactly one
     * broadcast, PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        if(null == playlist
                || null == filename
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set again because the expand path arrives with EXPANDED; onDestroy reads SAVING to let
        // this save run on.
        setStatus(PlaylistStatus.SAVING);
        // Replaces any store left from a load, so a later cancel reaches this save instead.
        store = new PlaylistStore(playlist);
        if(null != store) {
            try {
                store.save(this, filename);
                // A save that was cancelled, or failed without throwing, is not reported as saved.
                if(store.isCancelled() || store.hasFailed())
                    throw new IOException("Playlist not saved to " + filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("net.mivorio.dev220232.app214731.Audio20870.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME"
                        , filename);
                sendBroadcast(intent);
            } catch(IOException e) {
                // Also reached by the IOException thrown above, so failed, cancelled and throwing
                // saves all end as ERROR_SAVING.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is updated first for this instance's broadcasts; commit then writes the preference
     * synchronously on the worker thread, so readStatus sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "net.mivorio.dev220232.app214731.Audio20870.PlaylistManager", MODE_PRIVATE);
        if(null == prefs) return;
        SharedPreferences.Editor editor = prefs.edit();
        if(null == editor) return;
        editor.putString("STATUS", status.name());
        editor.commit();
    }

    /**
     * These helpers read the committed preference, not the field, so they need only a context and
     * return false while nothing is stored (UNKNOWN).
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                                        || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                    || status == PlaylistStatus.EXPANDING);
    }

    /**
     * setStatus stores only enum names, so valueOf always gets a name it can parse.
     */
    private static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "net.mivorio.dev220232.app214731.Audio20870.PlaylistManager", MODE_PRIVATE);
        if(null != prefs && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Only work still pending or running is cancelled; the store by setting its state directly,
     * the expander through cancel().
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish.
        if(status != PlaylistStatus.SAVING
                && null != store && (store.isPending() || store.isRunning())) {
            store.state = TaskState.CANCELLED;
        }
        if(null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles one intent at a time on the worker thread, dispatching on the action; any other
     * action does nothing.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if(null == intent) return;
        String action = intent.getAction();

        if("net.mivorio.dev220232.app214731.Audio20870.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            Playlist playlist;
            final String localPlaylistFilename
                    = intent.getStringExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME");
            // 24*60*60*1000 = 86,400,000 fits in an int before widening to long.
            final long daysAssumedUnchangedDefault = 1L;
            final long millisPerDay = 24 * 60 * 60 * 1000;
            // A missing MAX_AGE_MILLISECS extra gives one day, 1 * 86,400,000 ms; zero or less
            // disables the age check.
            long maxAgeMillis = intent.getLongExtra(
                    "net.mivorio.dev220232.app214731.PlaylistManager.extra.MAX_AGE_MILLISECS"
                    , daysAssumedUnchangedDefault * millisPerDay);

            if(null == localPlaylistFilename || "".equals(localPlaylistFilename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(localPlaylistFilename, null);
                return;
            }
            playlist = loadPlaylist(localPlaylistFilename, maxAgeMillis);
            // The result counts only if nothing was cancelled: the service flag, this load's
            // store, or an expander left by an earlier expand of this instance.
            if(!cancelled
                && (null == store || !store.isCancelled())
                    && (null == expander || !expander.isCancelled())) {
                // PLAYLIST_LOADED carries the playlist as a parcelable extra together with the
                // filename it came from.
                if(null != playlist) {
                    if(null != playlist) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(
                                "net.mivorio.dev220232.app214731.Audio20870.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistLoadedIntent.putExtra(
                                "net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST", playlist);
                        playlistLoadedIntent.putExtra(
                                "net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME"
                                , localPlaylistFilename);
                        sendBroadcast(playlistLoadedIntent);
                    }
                } else {
                    // The status extra tells receivers why nothing was loaded, such as STALE for a
                    // file older than maxAgeMillis or NOT_FOUND for a missing one.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(
                            "net.mivorio.dev220232.app214731.Audio20870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.STATUS"
                            , status.name());
                    notLoadedIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME"
                            , localPlaylistFilename);
                    sendBroadcast(notLoadedIntent);
                }
            } else {
                // Cancellation overrides whatever status loadPlaylist set, and any playlist it
                // read is dropped.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(localPlaylistFilename, null);
            }
        } else if("net.mivorio.dev220232.app214731.Audio20870.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist unexpandedPlaylist = intent.getParcelableExtra(
                                    "net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST");
            // Without a playlist there is no id to report, so this error broadcast carries neither
            // id nor filename.
            if(null == unexpandedPlaylist) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist playlist = null;

            final String id = unexpandedPlaylist.getId();
            final int filesResId = intent.getIntExtra(
                    "net.mivorio.dev220232.app214731.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra(
                    "net.mivorio.dev220232.app214731.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra(
                    "net.mivorio.dev220232.app214731.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra(
                    "net.mivorio.dev220232.app214731.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String localPlaylistFilename = intent.getStringExtra(
                    "net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME");
            // An empty filename turns saving off here, but a missing (null) one passes this test
            // and, with the flag set, makes savePlaylist report ERROR_SAVING after a successful
            // expansion.
            boolean saveAfterExpanding =
                    (!"".equals(localPlaylistFilename)
                        && intent.getBooleanExtra(
                                "net.mivorio.dev220232.app214731.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

            // Checked before the expander exists, so an earlier cancel skips reading resources
            // entirely.
            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, unexpandedPlaylist.getId());
                return;
            } else if(null != unexpandedPlaylist) {
                Resources res = getResources();
                if(null != res) {
                    // Stored in the field before the arrays are read so onStartCommand or
                    // onDestroy can cancel it mid-build.
                    expander = new PlaylistExpander(unexpandedPlaylist.getId()
                            , unexpandedPlaylist.getName());
                    if(null != expander) {
                        try {
                            // getStringArray throws Resources.NotFoundException for an id naming
                            // no array; the catch below turns that into a null playlist.
                            String[] aFileNames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            playlist = expander.setExpandMode(unexpandedPlaylist.getExpandMode())
                                    .setShuffleMode(unexpandedPlaylist.getShuffleMode())
                                    .setRepeatMode(unexpandedPlaylist.getRepeatMode())
                                    .setOwner(unexpandedPlaylist.getOwner())
                                    .setTracks(aFileNames, titles, descriptions, trackTypes)
                                    .build();
                        } catch (Resources.NotFoundException e) {
                            // An array id that was not given is 0, which names no array: the expansion fails.
                            playlist = null;
                        }
                    }
                }
            }
            // Checked before the result, so a playlist built by an expander cancelled during build
            // is discarded and reported as cancelled.
            if(null != expander && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
            } else if(null != playlist) {
                // The EXPANDED broadcast goes out before any save, so receivers get the playlist
                // even if the save then fails.
                setStatus(PlaylistStatus.EXPANDED);
                if(null != playlist) {
                    Intent playlistExpandedIntent = new Intent();
                    playlistExpandedIntent.setAction(
                            "net.mivorio.dev220232.app214731.Audio20870.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistExpandedIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST"
                            , playlist);
                    playlistExpandedIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST_ID"
                            , playlist.getId());
                    sendBroadcast(playlistExpandedIntent);
                }
                if(saveAfterExpanding)
                    savePlaylist(playlist, localPlaylistFilename);
            } else {
                // Reached when resources were unavailable, an array id was not found, or build
                // returned null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }
        } else if("net.mivorio.dev220232.app214731.Audio20870.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = intent.getParcelableExtra(
                    "net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST");
            final String localPlaylistFilename
                    = intent.getStringExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, localPlaylistFilename);
        } else if("net.mivorio.dev220232.app214731.Audio20870.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Runs on the main thread as the intent arrives, before it joins the worker queue, so a CANCEL
     * acts while an earlier intent is still running rather than waiting behind it.
     */
    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        if(null != intent
                && "net.mivorio.dev220232.app214731.Audio20870.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if(null != store) store.state = TaskState.CANCELLED;
            if(null != expander) expander.cancel();
            // Stopping leads to onDestroy, which cancels any store or expander still pending or
            // running.
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
