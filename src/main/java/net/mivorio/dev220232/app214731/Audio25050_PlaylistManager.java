/*
 * Loads, expands and saves playlists on the IntentService worker thread, one request at a time,
 * and reports each outcome with a broadcast. Every step records a PlaylistStatus both in a field
 * and in a private SharedPreferences file, which the static isLoading, isSaving and isExpanding
 * helpers read from any context. LOAD reads a stored playlist through PlaylistStore and rejects it
 * when older than a maximum age. EXPAND builds a new playlist from four string-array resources
 * with PlaylistExpander and can then save it, and SAVE writes a playlist passed in the intent. A
 * CANCEL intent is acted on in onStartCommand before it is queued: it sets a flag, cancels the
 * current store and expander, and stops the service.
 */
package net.mivorio.dev220232.app214731;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio25050_PlaylistManager extends IntentService {

	/**
	 * The last status given to setStatus. broadcastError and the NOT_LOADED broadcast copy its
	 * name, and onDestroy checks it to spare a save in progress. It is volatile because onDestroy
	 * runs on the main thread and reads what the worker thread wrote.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent in onStartCommand on the main thread and read by onHandleIntent on
	 * the worker thread. Once set it stays true for the life of this instance, so later LOAD
	 * results are reported as CANCELLED_LOADING and later EXPAND requests stop at once.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the store of the most recent load or save. Each loadPlaylist or savePlaylist call
	 * replaces it, so CANCEL and onDestroy act only on the latest one.
	 */
	private volatile PlaylistStore playlistStore;
	/**
	 * Holds the expander of the most recent EXPAND request so that CANCEL and onDestroy can cancel
	 * it. A LOAD that follows an EXPAND also checks whether this expander was cancelled.
	 */
	private volatile PlaylistExpander playlistExpander;

	public Audio25050_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio25050_PlaylistManager");
	}

	/**
	 * Returns the playlist only when it loads and is fresh. Otherwise returns null: the file is
	 * missing, unreadable, stale, cancelled or failed. A cancelled load leaves the status as the
	 * caller set it; a failed one gives ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {

		// Stays null on every path except a fresh load, which is how onHandleIntent tells success
		// from failure.
		Playlist playlist = null;

		this.playlistStore = new PlaylistStore();

		if (this.playlistStore != null) {
			try {
				// The time is taken before load, so the time the read takes is not added to the
				// file's age.
				final long currTimeMillis = System.currentTimeMillis();

				this.playlistStore.load(this, filename);

				if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
					// For example, with the default maxAge of 86400000 and a timestamp saved 25
					// hours ago, fileAge is 90000000, which is above maxAge, so the status becomes
					// STALE and nothing is returned. A negative age, from a timestamp later than
					// now, also counts as stale. A maxAge of zero or less turns the age check off.
					final long fileAge = currTimeMillis - this.playlistStore.timestamp;

					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
						this.setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = this.playlistStore.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}

				}
				else if (this.playlistStore.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}

			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Sends the ERROR broadcast with the status as it stands, so callers set the failure status
	 * before calling this. The filename and playlist id extras are added only when non-null, so
	 * receivers must expect them to be absent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("net.mivorio.dev220232.app214731.Audio25050.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.STATUS", this.status.name());

		if (filename != null) {
			intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		this.sendBroadcast(intent);
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A missing playlist, or a null or empty filename, fails at once with ERROR_SAVING and an
		// error broadcast carrying the filename, which may be null.
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}

		// Set here as well as by the SAVE handler because the EXPAND path calls this method after
		// EXPANDED. onDestroy relies on SAVING to leave the store running.
		this.setStatus(PlaylistStatus.SAVING);

		// Replaces the field, so a CANCEL arriving during the write marks this store as cancelled.
		this.playlistStore = new PlaylistStore(playlist);

		if (this.playlistStore == null) {
			return;
		}

		try {
			this.playlistStore.save(this, filename);
			// A save that was cancelled, or failed without throwing, is not reported as saved.
			if (this.playlistStore.isCancelled() || this.playlistStore.hasFailed())
				throw new IOException("Playlist not saved to " + filename);
			this.setStatus(PlaylistStatus.SAVED);

			// The PLAYLIST_SAVED broadcast carries only the filename.
			final Intent intent = new Intent();
			intent.setAction("net.mivorio.dev220232.app214731.Audio25050.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", filename);
			this.sendBroadcast(intent);

		}
		catch (IOException e) {
			// Both thrown write errors and the IOException raised above for a cancelled or failed
			// save end here as ERROR_SAVING.
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}

	}

	private void setStatus(final PlaylistStatus status) {
		// Writes the field first, then persists the name with commit, which writes synchronously,
		// so readStatus in another component sees the new value once this returns.
		this.status = status;
		final SharedPreferences sharedPreferences = this.getSharedPreferences("net.mivorio.dev220232.app214731.Audio25050.PlaylistManager", MODE_PRIVATE);

		if (sharedPreferences != null) {
			final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString("STATUS",  status.name());
				sharedPreferencesEditor.commit();
			}
		}
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		// True only while the stored status says an EXPAND request is in progress.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audio25050_PlaylistManager.readStatus(contextWrapper);
		// EXPANDING counts as loading and also as saving, so during an expansion both isLoading
		// and isSaving return true.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audio25050_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		// UNKNOWN is returned when the preference file has no STATUS key, such as before any
		// request has been handled.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("net.mivorio.dev220232.app214731.Audio25050.PlaylistManager", MODE_PRIVATE);

		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				final String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
				// constant. setStatus writes only enum names.
				status = PlaylistStatus.valueOf(statusName);
			}
		}

		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A store is left alone while the status is SAVING, so a write is not cut off when the
		// service is destroyed. A pending or running load is marked cancelled.
		if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isPending() || this.playlistStore.isRunning())) {
			this.playlistStore.state = TaskState.CANCELLED;
		}

		if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			// A build still pending or running is cancelled so it does not outlive the service.
			this.playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("net.mivorio.dev220232.app214731.Audio25050.PlaylistManager.action.LOAD".equals(action)) {
				// Set first so isLoading reports true for the whole request, including the error
				// path below.
				this.setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // Default is 24 hours.

				// A null or empty filename fails before any store is created, and the error
				// broadcast carries the filename only when it is non-null.
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}

				final Playlist playlist = this.loadPlaylist(filename, maxAge);

				// Cancellation takes priority over the result: even a loaded playlist is dropped
				// when the service flag, the store or the last expander was cancelled. The
				// receiver then gets an ERROR broadcast with CANCELLED_LOADING.
				if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);

				}
				else if (playlist != null) {
					if (playlist != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction("net.mivorio.dev220232.app214731.Audio25050.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist travels as a parcelable extra next to the filename.
						loadedIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST", playlist);
						loadedIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(loadedIntent);
					}

				}
				else {
					// Sent for stale, missing, unreadable or failed loads. The status extra
					// carries the reason loadPlaylist set.
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction("net.mivorio.dev220232.app214731.Audio25050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.STATUS", this.status.name());
					notLoadedIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", filename);
					this.sendBroadcast(notLoadedIntent);
				}
			}
			else if ("net.mivorio.dev220232.app214731.Audio25050.PlaylistManager.action.EXPAND".equals(action)) {
				// Set before the playlist is checked, so isExpanding, isLoading and isSaving are
				// all true from the start of the request.
				this.setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = intent.getParcelableExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST");
				String playlistId = null;

				// Without a playlist there is no id, so the error broadcast carries neither
				// filename nor playlist id.
				if (playlist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}

				playlistId = playlist.getId();
				// Each array id defaults to 0 when its extra is absent.
				final int filesResId = intent.getIntExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String saveFilename = intent.getStringExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME");
				// For example, with SAVE_AFTER_EXPANDING true and an empty FILENAME, the save is
				// skipped. If FILENAME is absent it is null, the empty check passes, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				Playlist playlistExpanded;

				// A CANCEL handled before this request started ends it here with
				// CANCELLED_EXPANDING and the playlist id.
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlist.getId());
					return;
				}
				else if (playlist != null) {
					final Resources resources = this.getResources();

					if (resources != null) {
						// The expander is stored in the field before the build so that a CANCEL
						// during the build can reach it.
						this.playlistExpander = new PlaylistExpander(playlist.getId(), playlist.getName());

						if (this.playlistExpander != null) {
							try {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The expand, shuffle and repeat modes and the owner are copied
								// from the incoming playlist. The tracks come from the four
								// resource arrays.
								playlistExpanded = this.playlistExpander
										.setExpandMode(playlist.getExpandMode())
										.setShuffleMode(playlist.getShuffleMode())
										.setRepeatMode(playlist.getRepeatMode())
										.setOwner(playlist.getOwner())
										.setTracks(files, titles, descriptions, trackTypes)
										.build();
							} catch (Resources.NotFoundException e) {
								// An array id that was not given is 0, which names no array: the expansion fails.
								playlistExpanded = null;
							}
						}
						else {
							playlistExpanded = null;
						}
					}
					else {
						playlistExpanded = null;
					}
				}
				else {
					playlistExpanded = null;
				}

				// A cancel during the build takes priority even if build returned a playlist.
				if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
				}
				else if (playlistExpanded != null) {
					this.setStatus(PlaylistStatus.EXPANDED);

					if (playlistExpanded != null) {
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction("net.mivorio.dev220232.app214731.Audio25050.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						expandedIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST", playlistExpanded);
						expandedIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST_ID", playlistExpanded.getId());
						this.sendBroadcast(expandedIntent);
					}

					// The save starts only after the PLAYLIST_EXPANDED broadcast. The status
					// therefore runs EXPANDED, SAVING, then SAVED or ERROR_SAVING, and receivers
					// see the expansion even when the save fails.
					if (saveAfterExpanding) {
						this.savePlaylist(playlistExpanded, saveFilename);
					}

				}
				else {
					// Reached when a resource array is missing or the build returned null.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			}
			else if ("net.mivorio.dev220232.app214731.Audio25050.PlaylistManager.action.SAVE".equals(action)) {
				// Set before the extras are read so isSaving is true from the start. savePlaylist
				// sets it again or replaces it with ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = intent.getParcelableExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST");
				final String filename = intent.getStringExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME");

				this.savePlaylist(playlist, filename);

			}
			else if ("net.mivorio.dev220232.app214731.Audio25050.PlaylistManager.action.CANCEL".equals(action)) {
				// Do nothing.
			}

		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();

			// This runs on the main thread when the intent arrives, before IntentService queues
			// it. A cancel therefore reaches work already running on the worker thread instead of
			// waiting behind it.
			if ("net.mivorio.dev220232.app214731.Audio25050.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;

				if (this.playlistStore != null) {
					// Marks the store cancelled by writing its state field directly.
					this.playlistStore.state = TaskState.CANCELLED;
				}

				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}

				this.stopSelf();
			}
		}
		// The CANCEL intent is still passed to super, which queues it for onHandleIntent, where
		// that action is ignored.
		return super.onStartCommand(intent, flags, startId);
	}

}
