/*
 * Runs playlist load, expand and save jobs sent as intents, one at a time on the IntentService
 * worker thread, and reports each outcome as a broadcast. onHandleIntent dispatches on the action.
 * LOAD goes through loadPlaylist, EXPAND builds a playlist from four string-array resources with
 * PlaylistExpander and may pass it on to savePlaylist, and SAVE calls savePlaylist directly.
 * setStatus keeps the current stage in a field and also writes its name to shared preferences, so
 * the static isLoading, isSaving and isExpanding checks can read it from any ContextWrapper
 * through readStatus. A CANCEL intent is caught in onStartCommand on the main thread, which sets a
 * shared flag and marks the current store or expander cancelled; the worker checks these after
 * each step.
 */
package net.mivorio.dev220232.app214731;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio25057_PlaylistManager extends IntentService {
    /**
     * Written by the worker and read on the main thread by onDestroy, hence volatile.
     * broadcastError and the not-loaded broadcast copy its name, so they report whatever stage was
     * set last.
     */
    private volatile PlaylistStatus status;

    /**
     * Replaced by each loadPlaylist and savePlaylist call, so onStartCommand and onDestroy can
     * only reach the most recent store.
     */
    private volatile PlaylistStore playlistStore;
    /**
     * Assigned only in the EXPAND branch; it keeps its last value across later intents.
     */
    private volatile PlaylistExpander playlistExpander;

    /**
     * Set only by onStartCommand on a CANCEL intent. Nothing in this class sets it back to false,
     * so once set it stays set for this service instance.
     */
    private volatile boolean cancelled;

    public Audio25057_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio25057_PlaylistManager");
        // This initial value is not written to shared preferences, so readStatus keeps returning
        // whatever was last stored there.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the saved
     * timestamp is within maxAge; otherwise it returns null and leaves a status giving the reason.
     * A maxAge of zero or less turns the age check off.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field before loading so a CANCEL arriving mid-load can mark this store
        // cancelled.
        playlistStore = new PlaylistStore();
        if (playlistStore != null) {
            boolean isOk;
            try {
                // The time is taken before the load, so the age is measured from when loading
                // began, not from when it ended.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // On cancel no status is set here, so it stays LOADING and null is returned. The
                // caller then checks for cancellation itself. A failure sets ERROR_LOADING.
                isOk = !playlistStore.isCancelled() && !playlistStore.hasFailed();
                if (isOk) {
                    long playlistAge = now - playlistStore.timestamp;
                    // Example: with maxAge 86,400,000 ms (24 hours) and a timestamp 25 hours old,
                    // the age is 90,000,000, which exceeds maxAge, so the status becomes STALE and
                    // null is returned. A negative age, from a timestamp later than now, is also
                    // STALE.
                    isOk = (maxAge <= 0L || (playlistAge >= 0L && playlistAge <= maxAge));
                    if (isOk) {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        // Playlist is no longer up to date
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnf) {
                // A missing file gets its own status. This catch has to stay ahead of the
                // IOException catch, because FileNotFoundException is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Carries the current status name, so callers set the error status before calling this. The
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastErrorIntent = new Intent();
        broadcastErrorIntent.setAction("net.mivorio.dev220232.app214731.Audio25057.PlaylistManager.broadcast.ERROR");
        broadcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastErrorIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastErrorIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastErrorIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastErrorIntent);
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING. Any IOException,
     * including the one thrown for a cancelled or failed store, also ends at the !saved branch,
     * which sends the error broadcast.
     */
    private void savePlaylist(Playlist playlist, String outputFileName) {
        boolean saved = false;
        if ((playlist != null) && (outputFileName != null) && !("".equals(outputFileName))) {
            // SAVING is set before the store exists, so that onDestroy sees SAVING and leaves this
            // store running.
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new PlaylistStore(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, outputFileName);
                    // A save that was cancelled, or failed without throwing, is not reported as saved.
                    if (playlistStore.isCancelled() || playlistStore.hasFailed())
                        throw new IOException("Playlist not saved to " + outputFileName);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction("net.mivorio.dev220232.app214731.Audio25057.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", outputFileName);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // This branch is reached on every path that does not set saved to true.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outputFileName, null);
        }
    }

    /**
     * commit() writes synchronously, unlike apply(), so the new value is already stored when this
     * returns and readStatus can see it.
     */
    private void setStatus(PlaylistStatus playlistManagerStatus) {
        status = playlistManagerStatus;
        SharedPreferences statusPrefs = getSharedPreferences("net.mivorio.dev220232.app214731.Audio25057.PlaylistManager", MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor statusPrefsEdit = statusPrefs.edit();
            if (statusPrefsEdit != null) {
                statusPrefsEdit.putString("STATUS", playlistManagerStatus.name());
                statusPrefsEdit.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading as well as LOADING.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true for EXPANDING as well as SAVING.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored. Enum valueOf throws IllegalArgumentException
     * if the stored name matches no PlaylistStatus constant.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = contextWrapper.getSharedPreferences("net.mivorio.dev220232.app214731.Audio25057.PlaylistManager", MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains("STATUS")) {
            final String statusName = statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A pending or running store is marked cancelled unless a save is in progress. The
        // expander below is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    // The store is cancelled by assigning its state field directly; the expander
                    // has a cancel() method instead.
                    playlistStore.state = TaskState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev220232.app214731.Audio25057.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME");
                // The default is 1000 × 60 × 60 × 24 = 86,400,000 ms, which is 24 hours. A caller
                // that passes zero or a negative value turns the age check off.
                final long maxAge = intent.getLongExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24L);    // 24-hour default
                Playlist playlist = null;
                // A null or empty filename fails at once, without creating a store.
                if  (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxAge);
                    // A load counts as cancelled if the flag from onStartCommand is set or either
                    // task object reports a cancelled state. That check comes before the result,
                    // so a playlist returned by loadPlaylist is dropped if a cancel has arrived.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastPlaylistLoadedIntent = new Intent();
                                broadcastPlaylistLoadedIntent.setAction("net.mivorio.dev220232.app214731.Audio25057.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastPlaylistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastPlaylistLoadedIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST", playlist);
                                broadcastPlaylistLoadedIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastPlaylistLoadedIntent);
                            }
                        }
                        else {
                            final Intent broadcastPlaylistNotLoadedIntent = new Intent();
                            broadcastPlaylistNotLoadedIntent.setAction("net.mivorio.dev220232.app214731.Audio25057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastPlaylistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left: NOT_FOUND, STALE or
                            // ERROR_LOADING.
                            broadcastPlaylistNotLoadedIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.STATUS", status.name());
                            broadcastPlaylistNotLoadedIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastPlaylistNotLoadedIntent);
                        }
                    }
                }
            }
            else if ("net.mivorio.dev220232.app214731.Audio25057.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING also makes isLoading and isSaving return true until a later status
                // replaces it.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlistToExpand = intent.getParcelableExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST");
                String playlistId = null;
                final Intent broadcastExpandedPlaylistIntent;
                Playlist expandedPlaylist = null;
                boolean saveAfterExpanding = false;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.getId();
                    // Each resource id defaults to 0 when the extra is absent.
                    int filesResId = intent.getIntExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String outputFileName = intent.getStringExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME");
                    // SAVE_AFTER_EXPANDING is read only when the filename is not the empty string.
                    // A null filename still passes this check, and savePlaylist then ends in
                    // ERROR_SAVING.
                    if (!"".equals(outputFileName)) {
                        saveAfterExpanding = intent.getBooleanExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // Checking the flag here returns before any resources are read, after sending
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.getId());
                        return;
                    }
                    else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so that a CANCEL arriving during the build can
                            // call cancel() on it.
                            playlistExpander = new PlaylistExpander(playlistToExpand.getId(), playlistToExpand.getName());
                            if (playlistExpander != null) {
                                try {
                                    // getStringArray throws Resources.NotFoundException for any id
                                    // that names no array, and that is caught below.
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expandedPlaylist = playlistExpander
                                            .setExpandMode(playlistToExpand.getExpandMode())
                                            .setShuffleMode(playlistToExpand.getShuffleMode())
                                            .setRepeatMode(playlistToExpand.getRepeatMode())
                                            .setOwner(playlistToExpand.getOwner())
                                            .setTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                } catch (Resources.NotFoundException e) {
                                    // An array id that was not given is 0, which names no array: the expansion fails.
                                    expandedPlaylist = null;
                                }
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);

                            if (expandedPlaylist != null) {
                                broadcastExpandedPlaylistIntent = new Intent();
                                broadcastExpandedPlaylistIntent.setAction("net.mivorio.dev220232.app214731.Audio25057.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastExpandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastExpandedPlaylistIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST", expandedPlaylist);
                                broadcastExpandedPlaylistIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                                sendBroadcast(broadcastExpandedPlaylistIntent);
                            }

                            // The save runs only after the EXPANDED broadcast has been sent, and
                            // moves the status on to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, outputFileName);
                            }
                        }
                    }
                }
                else {
                    // This branch handles an intent that carries no playlist extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ("net.mivorio.dev220232.app214731.Audio25057.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again when its arguments are valid, or ERROR_SAVING
                // when they are not.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(intent.getParcelableExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST"), intent.getStringExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME"));
            }
            else if ("net.mivorio.dev220232.app214731.Audio25057.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent joins the worker queue, so a
        // CANCEL can act on a job that is already running instead of waiting behind it.
        if (intent != null && "net.mivorio.dev220232.app214731.Audio25057.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = TaskState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf asks the service to stop, which leads to onDestroy.
            stopSelf();
        }
        // The CANCEL intent is still handed to super, which queues it; onHandleIntent then does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
