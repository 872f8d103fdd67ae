package net.mivorio.dev220232.app214731;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * This service does the following:
 * <ul>
 * <li>Loads or saves a Playlist from/to storage
 * <li>If the Playlist contains Collection(s) it expands the Collection(s) into
 * a new Playlist.
 * </ul>
 */
public class Audio21058_PlaylistManager extends IntentService {

  /** Current status */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /** Current I/O task (loading/saving) */
  private volatile PlaylistStore storage;

  /** Current expansion task (expanding) */
  private volatile PlaylistExpander expander;

  /** Set true by the cancel action to prevent running another task */
  private volatile boolean cancelRequested;

  /**
   * Load a Playlist from storage
   * 
   * @param filename
   *          The filename of the Playlist.
   * @param maxPlaylistAgeMilliSecs
   *          The max age (milliseconds) we are willing to accept a Playlist.
   *          The Playlist is discarded if it is older than this.
   * @return The loaded Playlist or null if load was unsuccessful
   */
  private Playlist loadPlaylist(String filename, long maxPlaylistAgeMilliSecs) {
    Playlist playlist = null;

    // Create storage object
    storage = new PlaylistStore();
    if (storage == null) {
      return null; // error
    }

    // Load playlist
    try {
      // Initialise
      long currentTimeMilliSecs = System.currentTimeMillis();

      // Load the playlist from storage
      storage.load(this, filename);

      // On cancellation no status is set here and null is returned, and onHandleIntent's
      // cancellation checks report it. A failure sets ERROR_LOADING below.
      if (!storage.isCancelled() && !storage.hasFailed()) {
        // Work out the Playlist's age
        long playlistAge = currentTimeMilliSecs - storage.timestamp;
        // A max age of zero or less turns expiry off. Otherwise a negative age, where the stored
        // timestamp is later than now, also counts as stale. With the default of 86,400,000 ms, a
        // file stamped 25 hours ago has an age of 90,000,000 ms and is discarded.
        if (maxPlaylistAgeMilliSecs > 0
            && (playlistAge < 0 || playlistAge > maxPlaylistAgeMilliSecs)) {
          // Playlist has expired so discard it
          setStatus(PlaylistStatus.STALE);
        } else {
          // Build the in-memory Playlist
          playlist = storage.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
        }
      } else if (storage.hasFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return playlist;
  }

  /**
   * Broadcast a PlaylistManager error message.
   * 
   * @param filename
   *          The filename being loaded or saved.
   * @param playlistId
   *          The PlaylistId of the Playlist to be expanded.
   */
  private void broadcastError(String filename, String playlistId) {
    // Broadcast PlaylistManager error message
    Intent broadcastIntent = new Intent();
    // The action name is specific to this service, while the extra keys are the same ones
    // Audio21580_PlaylistManager uses.
    broadcastIntent.setAction("net.mivorio.dev220232.app214731.Audio21058.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // This sends the status current at call time, so callers set the error status before calling
    // this method.
    broadcastIntent.putExtra(
        "net.mivorio.dev220232.app214731.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      broadcastIntent.putExtra(
          "net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(
          "net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(broadcastIntent);
  }

  /**
   * Save a Playlist to storage
   * 
   * @param playlist
   *          The Playlist to be saved
   * @param filename
   *          The filename of the Playlist.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist, a null filename or an empty filename skips the write and falls through to
    // ERROR_SAVING.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      // Create storage object
      storage = new PlaylistStore(playlist);
      if (storage == null) {
        return; // error
      }

      // Save playlist
      try {
        storage.save(this, filename);
        // A save that was cancelled, or failed without throwing, is not reported as saved.
        if (storage.isCancelled() || storage.hasFailed())
          throw new IOException("Playlist not saved to " + filename);
        setStatus(PlaylistStatus.SAVED);

        // Broadcast PlaylistManager save message
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev220232.app214731.Audio21058.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
            "net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);

        // Returning here skips the error status and broadcast below.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Reached on invalid input or when save throws IOException.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null); // broadcast error
  }

  /**
   * Set current status (status is saved in shared preferences so that other
   * components can check status, e.g. to see if the service is busy)
   * 
   * @param status
   *          The current status of the PlaylistManager.
   */
  private void setStatus(PlaylistStatus status) {
    // The field is set first because broadcastError reads it for the STATUS extra.
    this.status = status;

    // Save status
    SharedPreferences sp = getSharedPreferences(
        "net.mivorio.dev220232.app214731.Audio21058.PlaylistManager", MODE_PRIVATE);
    // The preference file is named per service class, so each playlist service keeps its own
    // STATUS value.
    if (sp != null) {
      SharedPreferences.Editor e = sp.edit();
      if (e != null) {
        e.putString("STATUS", status.name());
        // commit() writes synchronously, so getStatus sees the new value before any broadcast sent
        // after this call.
        e.commit();
      }
    }
  }

  /**
   * Check if we are expanding a Collection (to see if we're busy)
   * 
   * @param context
   *          The calling Activity.
   * @return true if we are expanding a Collection.
   */
  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Check if we are loading or expanding a Playlist (to see if we're busy)
   * 
   * @param context
   *          The calling Activity.
   * @return true if we are loading/expanding a Playlist.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    // EXPANDING counts as busy here and in isSaving because an EXPAND request can end with a save.
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  /**
   * Check if we are saving or expanding a Playlist (to see if we're busy)
   * 
   * @param context
   *          The calling Activity
   * @return true if we are saving/expanding a Playlist.
   */
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  /**
   * Get current status (from shared preferences)
   * 
   * @param context
   *          The calling Activity.
   * @return The current status of the PlaylistManager.
   */
  private static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Get status from shared preferences
    SharedPreferences sp = context.getSharedPreferences(
        "net.mivorio.dev220232.app214731.Audio21058.PlaylistManager", MODE_PRIVATE);
    // If no STATUS has been stored yet, for example before the service has ever run, UNKNOWN is
    // returned.
    if (sp != null && sp.contains("STATUS")) {
      status = PlaylistStatus
          .valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  /**
   * Constructor
   */
  public Audio21058_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Audio21058_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  /**
   * Interrupt and/or cancel async task
   */
  @Override
  public void onDestroy() {
    // Cancel the I/O task (loading/saving)
    if (status != PlaylistStatus.SAVING && storage != null
        && (storage.isRunning() || storage.isPending())) {
      // While status is SAVING the I/O task is left to finish. Otherwise a running or pending task
      // is marked CANCELLED.
      storage.state = TaskState.CANCELLED;
    }

    // Ask the expansion task to stop running
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  /**
   * <p>
   * PlaylistManager is asked to do the following:
   * <ul>
   * <li>Load a Playlist from storage
   * <li>/Or/ expand a Collection into a Playlist
   * <li>/Or/ save a Playlist to storage
   * </ul>
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      // Only the actions below are acted on. A null intent or any other action does nothing.
      if ("net.mivorio.dev220232.app214731.Audio21058.PlaylistManager.action.LOAD"
          .equals(action)) {
        // ***** LOAD PLAYLIST *****
        setStatus(PlaylistStatus.LOADING);

        // Parse intent parameters
        String filename = intent
            .getStringExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME");
        // The default is 1000*60*60*24 = 86,400,000 ms, which is one day. The int product stays
        // below 2^31 before it is widened to long. Passing 0 or a negative value disables the age
        // check in loadPlaylist.
        long maxPlaylistAgeMilliSecs = intent
            .getLongExtra(
                "net.mivorio.dev220232.app214731.PlaylistManager.extra.MAX_AGE_MILLISECS",
                1000 * 60 * 60 * 24);

        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null); // broadcast error
          return;
        }

        // Load the Playlist
        Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMilliSecs);

        // Check for cancellation
        if (cancelRequested
            || (storage != null && storage.isCancelled())
            || (expander != null && expander.isCancelled())) {
          // Cancellation takes precedence over the result. Even if loadPlaylist returned a
          // Playlist, it is dropped and CANCELLED_LOADING is broadcast.
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null); // broadcast error
        } else if (playlist != null) {
          if (playlist != null) {
            // Broadcast PlaylistManager load message
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("net.mivorio.dev220232.app214731.Audio21058.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(
                "net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST", playlist);
            broadcastIntent.putExtra(
                "net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);
          }
        } else {
          // Broadcast PlaylistManager not loaded message
          Intent broadcastIntent = new Intent();
          // The STATUS extra carries whatever loadPlaylist left, for example STALE, NOT_FOUND or
          // ERROR_LOADING, so receivers can tell why nothing was loaded.
          broadcastIntent.setAction("net.mivorio.dev220232.app214731.Audio21058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(
              "net.mivorio.dev220232.app214731.PlaylistManager.extra.STATUS", status.name());
          broadcastIntent.putExtra(
              "net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(broadcastIntent);
        }
      } else if ("net.mivorio.dev220232.app214731.Audio21058.PlaylistManager.action.EXPAND"
          .equals(action)) {
        // ***** EXPAND COLLECTION *****
        setStatus(PlaylistStatus.EXPANDING);

        // Parse intent parameters
        Playlist playlist = intent
            .getParcelableExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST");
        String filename = intent
            .getStringExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME");
        boolean saveAfterExpanding = intent
            .getBooleanExtra(
                "net.mivorio.dev220232.app214731.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                false);
        // Only an empty filename clears the flag. A null filename keeps it set, and savePlaylist
        // then reports ERROR_SAVING.
        if ("".equals(filename)) {
          saveAfterExpanding = false;
        }

        // Check for error
        if (playlist == null) {
          // Without a Playlist there is no id either, so this error broadcast carries neither a
          // filename nor an id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null); // broadcast error
          return;
        }

        // Retrieve the Playlist id
        String playlistId = playlist.getId();

        // Expand the Playlist (if it contains a Collection)
        if (cancelRequested) {
          // Check for cancellation
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          // A cancel that arrives before expansion starts skips it, and the job ends here: no
          // second error, success broadcast or save follows.
          broadcastError(null, playlist.getId()); // broadcast error
          return;
        } else if (playlist != null) {
          // Retrieve any resource arrays specified
          int filesResId = intent
              .getIntExtra(
                  "net.mivorio.dev220232.app214731.PlaylistManager.extra.FILES_RES_ID",
                  0);
          int titlesResId = intent
              .getIntExtra(
                  "net.mivorio.dev220232.app214731.PlaylistManager.extra.TITLES_RES_ID",
                  0);
          int descriptionsResId = intent
              .getIntExtra(
                  "net.mivorio.dev220232.app214731.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                  0);
          int trackTypesResId = intent
              .getIntExtra(
                  "net.mivorio.dev220232.app214731.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                  0);

          // Expand Collection into a Playlist
          Resources res = getResources();
          if (res != null) {
            // The expander is held in a field so a CANCEL handled in onStartCommand, or onDestroy,
            // can reach it from another thread while expand() runs.
            expander = new PlaylistExpander(playlist.getId(),
                playlist.getName());
            if (expander != null) {
              try {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                playlist = expander
                    .setExpandMode(playlist.getExpandMode())
                    .setShuffleMode(playlist.getShuffleMode())
                    .setRepeatMode(playlist.getRepeatMode())
                    .setOwner(playlist.getOwner())
                    .setTracks(files, titles, descriptions, trackTypes)
                    .build();
              } catch (Resources.NotFoundException e) {
                // An array id that was not given is 0, which names no array: the expansion fails.
                playlist = null;
              }
            } else {
              playlist = null;
            }
          } else {
            playlist = null;
          }
        }

        // Check for error or cancellation
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId); // broadcast error
        } else if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId); // broadcast error
        } else {
          // EXPANDED is stored before the broadcast. A following save then moves the status on to
          // SAVING, and then to SAVED or ERROR_SAVING.
          setStatus(PlaylistStatus.EXPANDED);

          if (playlist != null) {
            // Broadcast PlaylistManager expand message
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("net.mivorio.dev220232.app214731.Audio21058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(
                "net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST", playlist);
            broadcastIntent
                .putExtra(
                    "net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST_ID",
                    playlist.getId());
            sendBroadcast(broadcastIntent);
          }

          // If required, save the expanded Playlist
          if (saveAfterExpanding) {
            // This runs after PLAYLIST_EXPANDED is sent, so receivers see that broadcast first and
            // the save result second.
            savePlaylist(playlist, filename);
          }
        }
      } else if ("net.mivorio.dev220232.app214731.Audio21058.PlaylistManager.action.SAVE"
          .equals(action)) {
        // ***** SAVE PLAYLIST *****
        setStatus(PlaylistStatus.SAVING);

        // Parse intent parameters
        Playlist playlist = intent
            .getParcelableExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST");
        String filename = intent
            .getStringExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME");

        // Save playlist
        savePlaylist(playlist, filename);
      } else if ("net.mivorio.dev220232.app214731.Audio21058.PlaylistManager.action.CANCEL"
          .equals(action)) {
        // ***** CANCEL SERVICE ***** (handled in onStartCommand)
      }
    }
  }

  /**
   * onStartCommand runs on the main thread while onHandleIntent runs on the worker thread, so
   * CANCEL is handled here to reach a task already in progress. The fields are volatile for that
   * cross-thread view. cancelRequested stays true for the life of this instance, so any later LOAD
   * or EXPAND it handles reports cancellation.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if ("net.mivorio.dev220232.app214731.Audio21058.PlaylistManager.action.CANCEL"
          .equals(action)) {
        // ***** CANCEL SERVICE *****
        // Request cancellation of service
        cancelRequested = true;

        // Ask the I/O task to stop running
        if (storage != null) {
          // The state is set directly on whatever task is current. Unlike in onDestroy, a save is
          // not spared here.
          storage.state = TaskState.CANCELLED;
        }

        // Ask the expansion task to stop running
        if (expander != null) {
          expander.cancel();
        }

        // Stop service (ignoring any pending commands)
        stopSelf();
      }
    }
    // The intent, CANCEL included, is still passed on to IntentService and queued. onHandleIntent
    // does nothing for CANCEL.
    return super.onStartCommand(intent, flags, startId);
  }
}
