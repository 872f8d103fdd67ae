/*
 * Runs a soundboard screen that lists the tracks of one built-in playlist and drives playback
 * through a bound AudioService. onCreate either builds the playlist straight from resource arrays
 * or, when the tracks can be expanded, asks Audio21057_PlaylistManager to load or expand it. That
 * result arrives through the playlist receiver, which calls syncServicePlaylist and
 * restoreListPosition. onStart binds the audio and cache services and registers four receivers,
 * and onStop undoes each of these, first saving the playlist when it is expandable. List taps and
 * context-menu entries become calls or intents to the audio, cache or ringtone services, while the
 * track-info dialogs fetch metadata with background tasks whose results are kept in the track*
 * fields.
 */
package net.mivorio.dev220232.app214731;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.io.File;
import java.io.IOException;

public class Audio21057 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
	 */
	protected static final int DIALOG_TROUBLESHOOTING = 0;
	protected static final int DIALOG_TRACK_INFO = 2;
	protected static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	// Flag set to true when showing TrackInfo dialog
	boolean showingTrackInfo;
	// Track that TrackInfo is being retrieved for
	AudioItem pendingItem;
	// Used to retrieve track info in background
	TrackInfoLoader loadTask;
	
	// data needed to refill the TrackInfo window
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Scroll position of the track-info ScrollView. It is saved in onSaveInstanceState only while
	 * the dialog shows and is reloaded in onCreate, defaulting to 0.
	 */
	int scrollY;

	// Data
	Playlist playlist;
	// The view of the TrackInfo dialog
	private View trackInfoView;
	
	// Background task, cancelled when the activity stops
	BoardCacheSyncTask cacheSyncTask;

	/**
	 * -1 means not yet resolved; onCreate fills it from ActionBarHelper.getThemeIndex, and it also
	 * picks the station title used as share-text fallback.
	 */
	int themeId = -1;

	// Broadcast Receivers
	private Audio21057$AudioServiceReceiver audioServiceReceiver;
	private Audio21057$SetRingtoneReceiver ringtoneReceiver;
	private Audio21057$PlaylistManagerReceiver playlistReceiver;
	private Audio21057$AudioCacheServiceReceiver cacheReceiver;

	// Services
	AudioService audioService;
	/**
	 * When this is null, the download and delete menu actions fall back to startService intents,
	 * and cancel and reload skip the cache step.
	 */
	AudioCacheService cacheService;

	// Type of audio stream to use (default to streaming)
	private PlayerType playbackSource = PlayerType.STREAM;

	// References to views we will need to update
	SeekBar seekBar;
	TextView timeCurrent;

	private ImageView backgroundView;
		
	private TextView trackTitleView;

	// Other fields
	private Toast toast = null;
	/**
	 * bound and binding together prevent binding the audio service twice. onStart and playItem set
	 * binding before calling bindService, and onStop unbinds when either flag is true and then
	 * clears both.
	 */
	boolean bound = false;
	private boolean binding = false;
	ActiveLoader activeLoader;
	/**
	 * True when the resource track list needs the PlaylistManager. It decides in onStop whether
	 * the playlist is saved, and it is kept across recreation.
	 */
	private boolean expandable;
	/**
	 * List scroll state that onRestoreInstanceState reads back; onResume applies it once and then
	 * clears it.
	 */
	private Parcelable listState;
	/**
	 * Added to every adapter position before indexing the playlist. It is never assigned in this
	 * class, so at 0 list rows map one-to-one to playlist indices.
	 */
	private int listOffset;
	/**
	 * The last text put in the title view, kept so it survives recreation under the StatusText
	 * key.
	 */
	private String statusText;
	boolean cacheServiceBound;
	/**
	 * Whether the options menu keeps the refresh item; it is only true when the playlist is
	 * expandable.
	 */
	private boolean refreshNeeded;
	/**
	 * The menu's refresh entry, which stays null until onCreateOptionsMenu finds it. showProgress
	 * remembers a spinner request made while it was null, so onCreateOptionsMenu can apply it
	 * later.
	 */
	private MenuItem refreshItem;
	private boolean showProgress;
	/**
	 * Set when the activity is kept across a configuration change, so that onDestroy and
	 * onUserLeaveHint leave playback running. onPause clears it, and
	 * onRetainNonConfigurationInstance sets it again afterwards when the pause is for recreation.
	 */
	private boolean retaining;
	/**
	 * Feature switches for the context and options menus. All of them start true, and nothing in
	 * this class changes them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread. It posts the track-info error runnables so
	 * that they run after onPrepareDialog returns.
	 */
	private final Handler handler = new Handler();

	private ServiceConnection audioConnection = new PlaylistServiceConnection(this);
	private ServiceConnection cacheConnection = new Audio21057CacheConnection(this);
	private ListenerHolder blinkHolder = new ListenerHolder(new PlayerCallback(this));
	
	Runnable updateRunnable = new UpdateRunnable(this);

	/**
	 * Builds the share text for one item: the listening_to prefix, the title, then whichever of
	 * album, artist and year are non-empty, comma-separated in parentheses, then the URI when the
	 * item asks for it. For example, title T with artist A and year Y but no album gives "prefix T
	 * (A, Y)". With no title the text is the prefix plus the URI. With neither, or with a null
	 * item, the text is empty, so callers can substitute the station name.
	 */
	private String describeItem(AudioItem item) {
		String text = "";
		if (item != null) {
			String prefix = getString(R.string.listening_to);
			String title = item.getTitle();
			if (title != null && title.length() > 0) {
				text = prefix + " " + title;
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					text += " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasYear) {
							text += ", " + year;
						}
					}
					else {
						if (hasArtist) {
							text += artist;
							if (hasYear) {
								text += ", " + year;
							}
						}
						else {
							if (hasYear) {
								text += year;
							}
						}
					}
					text += ")";
				}
				// The URI is appended only on the titled path, because the untitled branch already
				// consists of the URI.
				if (item.shareIncludesUri()) {
					if (text.length() > 0) text += " ";
					text += item.getUri();
				}
			}
			else {
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					text = prefix + " " + item.getUri();
				}
			}
		}
		return text;
	}

	/**
	 * Hands the chosen track to SetRingtoneService, passing the item, the playlist folder and the
	 * RingtoneManager type. It refuses, with a toast naming the sound type, when external storage
	 * is not mounted or the item is a live stream. It also shows a toast for a missing playlist or
	 * an index outside the playlist. The outcome comes back as a broadcast to
	 * Audio21057$SetRingtoneReceiver.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.getSource().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else {
						Intent i = new Intent(this, SetRingtoneService.class);
						i.putExtra("net.mivorio.dev220232.app214731.SetRingtoneService.AUDIO_ITEM", item);
						i.putExtra("net.mivorio.dev220232.app214731.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						i.putExtra("net.mivorio.dev220232.app214731.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(i);
					}
				}
				else {
					// Unable to get item for selected position!
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				// No playlist attached!
				Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			// External media not mounted
			// Cannot do this, can't access external storage
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Attaches the current playlist to the list, creating a PlaylistAdapter on first use and
	 * otherwise swapping the playlist into the existing adapter. It then scrolls to the row index
	 * and pixel offset that saveListPosition stored, or to 0, 0 when none are stored. The list
	 * argument only gates the work; the scrolling always goes through getListView.
	 */
	void restoreListPosition(ListView list) {
		if (list != null) {
			// Set the adapter
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio21057));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) adapter.setPlaylist(playlist);
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
		}
	}

	/**
	 * Records the text in statusText before touching the view, so the message survives recreation
	 * even if no title view exists yet.
	 */
	void setTrackTitle(String text) {
		// The title view may not be available yet, so look it up when needed
		statusText = text;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Applies the repeat mode to the service and the playlist when they are present. It also
	 * persists the enum name under REPEAT_MODE in the preferences file that getRepeatMode reads,
	 * so the mode survives restarts and takes priority over both objects. A non-empty toastMsg is
	 * shown through one reused Toast, so rapid taps replace the text instead of queueing new
	 * toasts.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev220232.app214731.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (toastMsg != null && toastMsg.length() > 0) {
			if (toastMsg != null && toastMsg.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastMsg);
					toast.show();
				}
			}
		}
	}

	/**
	 * True only when the cache service is present, the URI is non-empty, and the file at the
	 * service's path for that URI exists. Short-circuiting means the service is never asked about
	 * a null or empty URI.
	 */
	boolean isCached(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Marks the position as current and gives the service the playlist with autoplay off. It then
	 * starts the service's play action with TRACK_INDEX set to the position. The item lookup goes
	 * through the adapter, so getListAdapter must already be set, and nothing is sent when there
	 * is no service. The title view is dropped so that setTrackTitle looks it up again, and the
	 * same play intent is used to bind when no binding exists.
	 */
	private void playItem(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// setCurrentIndex has already run, so a null item still moves the playlist's current
		// index.
		AudioItem item = (AudioItem) getListAdapter().getItem(position);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.notifyPlaylistChanged();
				audioService.setAutoPlay(false);
				Intent i = new Intent(audioService.getPlayAction());
				i.putExtra("net.mivorio.dev220232.app214731.extra.TRACK_INDEX", position);
				startService(i);

				trackTitleView = null;

				if (!bound) {
					binding = true;
					bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	// Hands a newly loaded playlist to the service, keeping the track it is currently on selected
	void syncServicePlaylist(Playlist newPlaylist) {
		// Handles a service playlist that does not match the activity's but is the same playlist
		// as newPlaylist; the receiver sets activity.playlist to newPlaylist before calling. In
		// that case the service's place is carried over. The service playlist's current index is
		// kept only if the new list holds the service's current item at that index; otherwise the
		// item is looked up by equality and then by URI. Example: the service is on index 4 and
		// the reload moved that track to 6, so indexOf yields 6 and the new playlist starts there.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				if (!current.matches(playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						// A service busy with an unrelated playlist keeps it, and the new playlist
						// is not handed over.
						return;
					}
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.getUri());
							}
						}
						else {
							index = -1;
						}
					}
					// An index the new playlist rejects, such as -1, leaves that playlist's own
					// current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The shuffle mode follows the service and overrides the mode the receiver copied
				// from the activity.
				newPlaylist.setShuffleMode(audioService.getShuffleMode());
			}
			// This is also reached when the service had no playlist, in which case it simply
			// adopts the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.notifyPlaylistChanged();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display word for toasts. Any other value throws, so
	 * callers must pass one of the three types.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		String name = null;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}
	
	/**
	 * Asks Audio21057_PlaylistManager to expand the tracks named by the resource arrays into a
	 * playlist built with the current shuffle and repeat modes, and to save it to the playlist
	 * file afterwards. It shows the refresh spinner until a PLAYLIST_EXPANDED or ERROR broadcast
	 * hides it. If the builder returns null, it shows a toast and rebinds the list to whatever
	 * playlist is current.
	 */
	final void expandPlaylist() {
		Intent i = new Intent("net.mivorio.dev220232.app214731.Audio21057.PlaylistManager.action.EXPAND", null, this, Audio21057_PlaylistManager.class);
		Playlist unexpanded = new PlaylistExpander(this).setId("Audio21057/playlist_214731_220232_21057").setExpandMode(ExpandMode.MANUAL)
				.setShuffleMode(getShuffleMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
		if (unexpanded != null) {
			i.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST", unexpanded);
			i.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILES_RES_ID", R.array.Audio21057_track_files);
			i.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio21057_track_titles);
			i.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio21057_track_descriptions);
			i.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio21057_track_types);
			i.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", "Audio21057_playlist.json");
			i.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(i);
			showRefreshProgress();
		}
		else {
			Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
			restoreListPosition(getListView());
		}
	}

	/**
	 * Reads the persisted REPEAT_MODE name, defaulting to OFF when none is stored, so the
	 * preference always wins whenever the preferences are available. The playlist, service and OFF
	 * fallbacks apply only when getSharedPreferences returns null. A stored name that is not a
	 * RepeatMode constant makes valueOf throw.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev220232.app214731.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(repeatModeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * The shuffle mode is not persisted: it comes from the activity's playlist, otherwise from the
	 * service, otherwise it is SEQUENTIAL.
	 */
	final PlayOrder getShuffleMode() {
		PlayOrder shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getShuffleMode();
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = PlayOrder.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first visible row and its top pixel offset, or 0 when no row is laid out, in the
	 * activity's private preferences, which restoreListPosition reads back. It runs on pause and
	 * before a refresh.
	 */
	private void saveListPosition() {
		int listIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null ? 0 : v.getTop());
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", top);
				editor.commit();
			}
		}
	}

	/**
	 * True when the service exists and holds a playlist that isSamePlaylist treats as the
	 * activity's. The receivers and the prev/next buttons use it to choose between driving the
	 * service and just moving the local selection.
	 */
	final boolean isPlayingPlaylist() {
		boolean playing = false;
		if (audioService != null && playlist != null) {
			playing = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return playing;
	}

	/**
	 * Builds an ACTION_SEND text intent. When the service has a current track, it uses the
	 * service's now-playing title, dropped when empty or equal to the no_track text, plus the URI
	 * when the item allows it. Otherwise it describes the playlist's selected item. Any empty
	 * result falls back to the prefix followed by the themed station title.
	 */
	private Intent buildShareIntent() {
		String text = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			// There's audio playing, get actual track info
			text = audioService.getNowPlayingTitle();
			if (text == null || text.length() == 0 || text.equals(getString(R.string.no_track))) {
				text = "";
			}
			else {
				text = getString(R.string.listening_to) + " " + text;
			}
			
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.shareIncludesUri()) {
				if (text.length() > 0) text += " ";
				text += item.getUri();
			}
		}
		else {
			// Audio not playing.  Just build message from selected item.
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = describeItem(playlist.getCurrentItem());
			}
		}
		if (text.length() == 0) {
			// If no track was selected, use name of Station
			String stationName = ActionBarHelper.getTitle(this, themeId);
			text = getString(R.string.listening_to) + " " + stationName;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		
		return intent;
	}

	/**
	 * Swaps the refresh item for an indeterminate progress view. If the menu is not built yet, the
	 * request is stored in showProgress and applied by onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			showProgress = false;
		}
		else {
			showProgress = true;
		}
	}

	/**
	 * Restores the refresh item and clears any pending request, so a later menu build will not
	 * show the spinner.
	 */
	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		showProgress = false;
	}

	/**
	 * Sends the activity's current playlist to the manager for saving, under the same file name
	 * that the LOAD and EXPAND requests use.
	 */
	final void savePlaylistRequest() {
		Intent i = new Intent("net.mivorio.dev220232.app214731.Audio21057.PlaylistManager.action.SAVE", null, this, Audio21057_PlaylistManager.class);
		i.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", "Audio21057_playlist.json");
		i.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST", playlist);
		startService(i);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// AdManager sees the back press before the activity finishes.
		AdManager.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play hands over the activity's playlist and starts from its current index, or 0
				// without a playlist, always passing player type 1.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.notifyPlaylistChanged();
					Intent i = new Intent(audioService.getPlayAction());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					i.putExtra("net.mivorio.dev220232.app214731.extra.TRACK_INDEX", index);
					i.putExtra("net.mivorio.dev220232.app214731.extra.PLAYER_TYPE", 1);
					startService(i);
					Analytics.trackEvent("Soundboard", "Play", "Audio21057");
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction()));
				}
			}
			else if (id == R.id.prev) {
				// When the service is playing this playlist, prev and next go to the service;
				// otherwise only the list selection moves and the adapter is redrawn.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction()));
				}
				else if (playlist != null) {
					playlist.previous();
					
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();			
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction()));
				}
				else if (playlist != null) {
					playlist.next(AdvanceMode.MANUAL);
					
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();			
				}
			}
			else if (id == R.id.indicator_shuffle_box) {
				PlayOrder currentMode = getShuffleMode();
				PlayOrder mode = null;
				// Toggles between SEQUENTIAL and SHUFFLE, and any other mode becomes SEQUENTIAL.
				// Only the activity's playlist changes, not the service or the preferences.
				if (currentMode == PlayOrder.SEQUENTIAL) {
					mode = PlayOrder.SHUFFLE;
				}
				else {
					mode = PlayOrder.SEQUENTIAL;
				}
				if (playlist != null) {
					playlist.setShuffleMode(mode);
				}
			}
			else if (id == R.id.indicator_repeat_box) {
				RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, persisting each step and
				// showing a toast for the new mode.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, "Repeating current song.");
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, "Repeating all songs.");
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, "Repeat is off.");
						break;
				}
			}
		}
	}

	/**
	 * Each context item carries the adapter position as its item id and the action as its group
	 * id, as set in onCreateContextMenu. The position is shifted by listOffset into a playlist
	 * index and each group runs its action. An unknown group, or an id of -1, goes to the
	 * superclass instead.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result;
		int selectedIndex = item.getItemId();
		if (selectedIndex != -1) {
			boolean cacheChanged = false;
			selectedIndex += listOffset;
			final int groupId = item.getGroupId();
			switch (groupId) {
				case Menu.FIRST : // Ringtone
					if (ringtoneEnabled) {
						setAsRingtone(selectedIndex, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case Menu.FIRST + 1 : // Notification
					if (notificationEnabled) {
						setAsRingtone(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case Menu.FIRST + 2 : // Alarm
					if (alarmEnabled) {
						setAsRingtone(selectedIndex, RingtoneManager.TYPE_ALARM);
					}
					break;
				case Menu.FIRST + 3 : // Share
					if (shareEnabled) {
						String text = "";
						Intent i = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(selectedIndex);
							if (audioItem != null) {
								text = describeItem(audioItem);
								if (text.length() == 0) {
									// If no track was selected, use name of Station
									String stationName = ActionBarHelper.getTitle(this, themeId);
									text = getString(R.string.listening_to) + " " + stationName;
								}
								i = new Intent(Intent.ACTION_SEND);
								i.setType("text/plain");
								i.putExtra(Intent.EXTRA_TEXT, text);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
						}
						if (i != null) {
							startActivity(i);
						}
					}
					break;
				case Menu.FIRST + 5 : // Get info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(selectedIndex);
						if (audioItem != null) {
							audioItem.getSource().isLiveStream();
							// The item is parked in pendingItem, and onPrepareDialog for
							// DIALOG_GETTING_TRACK_INFO starts the matching loader.
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case Menu.FIRST + 10 : // Download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(selectedIndex);
						// Compared with plain Download below, only the last argument to
						// cacheService.download and the AUTOPLAY extra differ, being true here.
						if (audioItem != null && audioItem.isCacheable()) {
							if (audioItem.getSource().isLiveStream()) {
								// Can't cache live stream
							}
							else {
								if (cacheService != null) {
									cacheService.download(audioItem.getUri(), false, true);
								}
								else {
									Intent i = new Intent("net.mivorio.dev220232.app214731.AudioCache.action.DOWNLOAD");
									i.putExtra("net.mivorio.dev220232.app214731.extra.FROM_URI", audioItem.getUri());
									i.putExtra("net.mivorio.dev220232.app214731.extra.AUTOPLAY", true);
									startService(i);
								}
								Analytics.trackEvent("Soundboard", "Play", "Audio21057");
							}
						}
					}
					break;
				case Menu.FIRST + 11 : // Download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(selectedIndex);
						if (audioItem != null && audioItem.isCacheable()) {
							if (audioItem.getSource().isLiveStream()) {
								// Can't cache live stream
							}
							else {
								if (cacheService != null) {
									cacheService.download(audioItem.getUri(), false, false);
								}
								else {
									Intent i = new Intent("net.mivorio.dev220232.app214731.AudioCache.action.DOWNLOAD");
									i.putExtra("net.mivorio.dev220232.app214731.extra.FROM_URI", audioItem.getUri());
									i.putExtra("net.mivorio.dev220232.app214731.extra.AUTOPLAY", false);
									startService(i);
								}
							}
						}
					}
					break;
				case Menu.FIRST + 12 : // Cancel download
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(selectedIndex);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.getUri());
						}
					}
					break;
				// Both play groups select the track, start playback and log the same analytics
				// event.
				case Menu.FIRST + 13 : // Play
					playItem(selectedIndex);
					Analytics.trackEvent("Soundboard", "Play", "Audio21057");
					break;
				case Menu.FIRST + 14 : // Play
					playItem(selectedIndex);
					Analytics.trackEvent("Soundboard", "Play", "Audio21057");
					break;
				case Menu.FIRST + 15 : // Pause
					// Pause and stop act only if the row is the current track of the playlist the
					// service holds, and autoplay is turned off before the action intent is
					// started.
					if (audioService != null && playlist != null) {
						boolean currentTrackPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex);
						if (currentTrackPlaying) {
							audioService.notifyPlaylistChanged();
							audioService.setAutoPlay(false);
							Intent i = new Intent(audioService.getPauseAction());
							startService(i);
						}
					}
					break;
				case Menu.FIRST + 16 : // Stop
					if (audioService != null && playlist != null) {
						boolean currentTrackPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex);
						if (currentTrackPlaying) {
							audioService.notifyPlaylistChanged();
							audioService.setAutoPlay(false);
							Intent i = new Intent(audioService.getStopAction());
							startService(i);
						}
					}
					break;
				case Menu.FIRST + 17 : // Reload
					// Reload on the playing track also resets the service's position. In both
					// branches the cache progress for the entry's URI is set to 0 when a cache
					// service exists, and the list is redrawn so the cache state shown per row
					// updates. On the playing track the redraw happens even without a cache
					// service.
					if (audioService != null && playlist != null) {
						boolean currentTrackPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex);
						if (currentTrackPlaying) {
							audioService.notifyPlaylistChanged();
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							if (cacheService != null) {
								String fromUri = playlist.getEntry(selectedIndex);
								cacheService.setProgress(fromUri, 0);
							}
							cacheChanged = true;
						}
						else {
							// User wants to reload the audio cache file
							if (cacheService != null) {
								String fromUri = playlist.getEntry(selectedIndex);
								cacheService.setProgress(fromUri, 0);
								cacheChanged = true;
							}
						}
						if (cacheChanged) {
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case Menu.FIRST + 18 : // Delete from cache
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(selectedIndex);
						if (audioItem != null) {
							// Delete goes straight to the cache service when there is one, and
							// otherwise through the AudioCache DELETE action.
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.getUri());
							}
							else {
								Intent i = new Intent("net.mivorio.dev220232.app214731.AudioCache.action.DELETE");
								i.putExtra("net.mivorio.dev220232.app214731.extra.FROM_URI", audioItem.getUri());
								startService(i);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			result = true;
		}
		else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Sets up the themed action bar and the background, restores track-info and menu state from
	 * the bundle, and then obtains the playlist. When no manager load or expansion is running,
	 * expandable tracks are requested from Audio21057_PlaylistManager, with the answer arriving as
	 * a broadcast, while plain tracks are built at once. When a load or expansion is already
	 * running, the activity just waits for its broadcast and shows the spinner if it is an
	 * expansion.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		Analytics.init(this);

		if (themeId == -1) themeId = ActionBarHelper.getThemeIndex(this);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setHomeEnabled(actionBar, false);
			ActionBarHelper.applyTheme(actionBar, themeId);
		}
		
		ListView list = getListView();
		registerForContextMenu(list);
		
		backgroundView = (ImageView) findViewById(R.id.background_image);
		if (backgroundView != null) {
			backgroundView.setImageResource(R.drawable.audio21057_background_image);
		}
		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			frostingView.setBackgroundColor(2134061875);
		}
		
		boolean refreshList = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending track-info item means the activity was recreated during a request, and
			// refreshList then disables the playlist expiry check below.
			if (pendingItem != null) {
				refreshList = true;
			}
			trackTitle  = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum  = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear   = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		if (!Audio21057_PlaylistManager.isLoadingOrExpanding(this)) {
			expandable = Playlist.isExpandable(this,
					R.array.Audio21057_track_types,
					R.array.Audio21057_track_files);
			if (expandable) {
				// Have the playlist manager load the playlist
				long maxAge = 0L;
				if (showingTrackInfo || refreshList) {
					// Do not check whether playlist has expired
				}
				else {
					// Check whether playlist has expired
					maxAge = 86400000L;
				}
				refreshNeeded = true;
				Intent i = new Intent("net.mivorio.dev220232.app214731.Audio21057.PlaylistManager.action.LOAD", null, this, Audio21057_PlaylistManager.class);
				i.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", "Audio21057_playlist.json");
				i.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(i);
			}
			else {
				// Non-expandable tracks are built synchronously from the four resource arrays,
				// with the same id and modes as the expanded form, and are bound to the list
				// immediately.
				playlist = new PlaylistExpander(this).setId("Audio21057/playlist_214731_220232_21057")
						.setTracks(this,
								R.array.Audio21057_track_files,
								R.array.Audio21057_track_titles,
								R.array.Audio21057_track_descriptions,
								R.array.Audio21057_track_types)
						.setExpandMode(ExpandMode.MANUAL).setShuffleMode(getShuffleMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
				restoreListPosition(list);
			}
		}
		else {
			// The playlist is loaded by a Service.
			if (savedInstanceState == null) {
				expandable = Playlist.isExpandable(this,
						R.array.Audio21057_track_types,
						R.array.Audio21057_track_files);
				refreshNeeded = expandable;
			}
			if (Audio21057_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// The hardware volume keys then adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Find the view where we want player to reside
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
		// Tell PlayerLifecycle about it
		AdManager.setup(this, contentLayout);
		
		AppStartup.checkLauncherIntent(this);
	}

	/**
	 * Builds the long-press menu only for rows that map to a valid playlist index. The ringtone,
	 * notification, alarm and share entries use group ids FIRST to FIRST+3 with the raw adapter
	 * position as item id, which onContextItemSelected then shifts by listOffset. TrackContextMenu
	 * adds further entries and is told whether the row is the service's current track.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position + listOffset;

		if (playlist != null && playlist.isValidIndex(position)) {
			// Dynamically add the item title
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled) {
				menu.add(Menu.FIRST, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(Menu.FIRST + 1, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(Menu.FIRST + 2, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(Menu.FIRST + 3, info.position, 0, R.string.audio_context_menu_share);
			}
			TrackContextMenu.addEntries(menu, info.position, audioItem, isPlayingPlaylist() && playlist.isCurrentIndex(position));
		}
	}

	/**
	 * Creates each managed dialog once. The track-info view is inflated here and kept in
	 * trackInfoView so that onPrepareDialog and onSaveInstanceState can fill it and read from it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TROUBLESHOOTING :
				dialog = DialogFactory.createDialog(this);
				break;
			case DIALOG_TRACK_INFO :
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog trackInfoDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(R.string.ok, new OkClickListener(this))
						.setOnCancelListener(new CancelListener(this)).create();
				dialog = trackInfoDialog;
				break;
			case DIALOG_GETTING_TRACK_INFO :
				ProgressDialog progressDlg = new ProgressDialog(this);
				dialog = progressDlg;
				progressDlg.setMessage(getString(R.string.getting_track_info));
				progressDlg.setIndeterminate(true);
				progressDlg.setOnCancelListener(new Audio21057ProgressCancelListener(this));
				break;
			default :
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Inflates the options menu, attaches a share intent to the share action provider, and keeps
	 * the refresh item only when a refresh is needed. The share text is fixed when the menu is
	 * built, so it reflects the selection at that moment. Finding refreshItem is where a spinner
	 * request stored in showProgress gets applied.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = false;
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				ShareActionProvider provider = (ShareActionProvider) shareMenuItem.getActionProvider();
				provider.setShareHistoryFileName("share_history.xml");
				Intent intent = buildShareIntent();
				provider.setShareIntent(intent);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		ActionBarHelper.addMenuItems(inflater, menu);
		
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshItem != null && showProgress) {
				showRefreshProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		if (!result) {
			result = super.onCreateOptionsMenu(menu);
		}
		return result;
	}

	/**
	 * Unless the activity is being retained across a configuration change, playing audio is
	 * stopped. Any track-info loader is cancelled, and references to the service and the
	 * background image are dropped.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (audioService != null && !retaining && audioService.isPlaying()) {
			// Audio is playing, and we are no longer needed, so stop audio.
			Intent i = new Intent(audioService.getStopAction());
			startService(i);
		}
		
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingItem = null;
		audioService = null;

		if (backgroundView != null) {
			backgroundView.setImageDrawable(null);
			backgroundView.setBackgroundDrawable(null);
			backgroundView = null;
		}
	}

	/**
	 * Negative shifted indices are ignored, and the superclass is called either way.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int index = position + listOffset;
		if (index >= 0) {
			playItem(index);
			Analytics.trackEvent("Soundboard", "Play", "Audio21057");
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Items not handled here go to ActionBarHelper and then to the superclass. The shuffle and
	 * repeat items report unhandled when there is no playlist, so they fall through as well.
	 * Unlike the on-screen boxes, the repeat items persist the mode without a toast, and the
	 * shuffle items change only the playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop : // Stop menu
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction());
					startService(i);
				}
				handled = true;
				break;
			case R.id.refresh :
				// The list position is saved first so that restoreListPosition can return to it
				// once the expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				Analytics.trackEvent("Soundboard", "Refresh", "Audio21057");
				Analytics.trackEvent("Soundboard", "Refresh", null);
				handled = true;
				break;
			case R.id.share:
				Intent i = buildShareIntent();
				startActivity(i);
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				handled = false;
				PlayOrder shuffleMode = PlayOrder.SHUFFLE;
				if (playlist != null) {
					playlist.setShuffleMode(shuffleMode);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				handled = false;
				shuffleMode = PlayOrder.SEQUENTIAL;
				if (playlist != null) {
					playlist.setShuffleMode(shuffleMode);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
		if (!handled) {
			handled = ActionBarHelper.handleMenuItem(this, item);
			if (!handled) {
				handled = super.onOptionsItemSelected(item);
			}
		}
		return handled;
	}

	/**
	 * Saves the list position each time the activity leaves the foreground and clears retaining;
	 * onRetainNonConfigurationInstance sets it again when the pause is for recreation.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();
		AdManager.pause();
		AdManager.release();
		retaining = false;
	}

	/**
	 * Runs each time a managed dialog is shown. For track info it fills the title, using no_title
	 * when empty. Each of artist, album, year, stream info and description is shown with its
	 * heading and divider only when non-empty; otherwise all three views are hidden. For the
	 * progress dialog it starts the loader that fits pendingItem: a network task for live streams,
	 * an asset task for assets, and a remote task for other files, each given a callback holding
	 * the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTxt = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTxt != null) {
					if (trackTitle != null && trackTitle.length() > 0) {
						titleTxt.setText(trackTitle);
					}
					else {
						titleTxt.setText(getString(R.string.no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTxt = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistTxt != null) {
						artistTxt.setText(trackArtist);
						artistTxt.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistTxt != null) artistTxt.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTxt = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumTxt != null) {
						albumTxt.setText(trackAlbum);
						albumTxt.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumTxt != null) albumTxt.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTxt = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearTxt != null) {
						yearTxt.setText(trackYear);
						yearTxt.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearTxt != null) yearTxt.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTxt = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastTxt != null) {
						shoutcastTxt.setText(trackShoutcast);
						shoutcastTxt.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastTxt != null) shoutcastTxt.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTxt = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionTxt != null) {
						descriptionTxt.setText(trackDescription);
						descriptionTxt.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new ScrollRunnable(this, scrollView));
						}
					}
				}
				else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionTxt != null) descriptionTxt.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			if (pendingItem != null) {
				final AudioItem item = pendingItem;
				if (item.getSource().isLiveStream()) {
					// Need to fetch info for a stream
					pendingItem = item;
					LoadStreamInfoCallback callback = new LoadStreamInfoCallback(this, item);
					NetTrackInfoTask task = new NetTrackInfoTask(callback);
					loadTask = task;
					task.execute(item.getUri());
				}
				else {
					// Need to fetch info for a local file
					pendingItem = item;
					LoadLocalInfoCallback callback = new LoadLocalInfoCallback(this, item);
					if (item.isAsset()) {
						// The audio source is in an asset file
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						loadTask = task;
						AssetFileDescriptor afd = null;
						try {
							String filename = item.getUri();
							// The playlist is null while its manager still loads it; the asset is then not found.
							String folder = playlist != null ? playlist.getFolder() : null;
							// A null or empty folder leaves the asset name as it is; with folder
							// sounds and file a.mp3 the asset opened is sounds/a.mp3.
							if (folder != null && !"".equals(folder)) {
								// Prepend folder to the filename
								filename = folder + "/" + filename;
							}
							// openFd throws IOException for a missing asset and also for a
							// compressed one, since it needs an uncompressed file. The error path
							// then clears the request and posts ErrorRunnable.
							afd = getAssets().openFd(filename);
							task.execute(afd);
						} catch (final IOException e) {
							e.printStackTrace();
							loadTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new ErrorRunnable(this, item));
							}
						}
					}
					else {
						// The audio source is a filename
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						loadTask = task;
						task.execute(item.getUri());
					}
				}
			}
			else {
				// Getting track info was requested without an item, so report the error
				if (handler != null) {
					handler.post(new Audio21057NullItemRunnable(this));
				}
				Analytics.trackEvent("Soundboard", "Show Track Info", "Error (AudioItem null)");
			}
		}
		else if (id == DIALOG_TROUBLESHOOTING) {
			DialogFactory.prepareDialog(dialog);
		}
	}

	/**
	 * Checks the repeat submenu entry matching the current repeat mode each time the menu opens;
	 * the shuffle entries are not updated.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean prepared = false;

		int idd = R.id.repeat_mode_off;
		MenuItem item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						idd = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						idd = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						idd = R.id.repeat_mode_all;
						break;
				}
				MenuItem itemToBeChecked = submenu.findItem(idd);
				if (itemToBeChecked != null) {
					itemToBeChecked.setChecked(true);
				}
			}
		}

		prepared = super.onPrepareOptionsMenu(menu);
		return prepared;
	}

	/**
	 * listState is only stored here, because onResume applies it once the list is ready and then
	 * clears it.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		AdManager.resume(this);
	}

	/**
	 * Called when the activity is being recreated for a configuration change, so retaining tells
	 * onDestroy not to stop playback.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		retaining = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Saves the list scroll state, the pending track-info item, the dialog fields and the menu
	 * flags under the keys that onCreate reads back. The description scroll offset is taken from
	 * the live view only while the dialog is showing; otherwise no offset is written and onCreate
	 * falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				scrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", showProgress);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", expandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the audio service once, guarded by bound and binding. It registers receivers for
	 * the audio service, the ringtone service, the playlist manager and the cache, each created
	 * only after onStop has cleared it. The cache service is bound on every start, matching the
	 * unconditional unbind in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		AdManager.start();
		
		// Apply the current theme to the action bar
		ActionBar actionBar = getSupportActionBar();
		ActionBarHelper.updateActionBar(actionBar, themeId);
		
		// The user may have changed preferences for playback source, so check again
		playbackSource = PodcastPreferences.getPlayerType(this);

		// Bind to the AudioService, or create the Service if not already running
		if (!bound && !binding) {
			binding = true;
			// START uses player type 1, the same type the play button passes.
			Intent start = new Intent("net.mivorio.dev220232.app214731.soundboard.action.START");
			start.putExtra("net.mivorio.dev220232.app214731.extra.PLAYER_TYPE", 1);
			bindService(start, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Setup the BroadcastReceiver for the AudioService
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev220232.app214731.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev220232.app214731.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev220232.app214731.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev220232.app214731.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev220232.app214731.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio21057$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Set up the BroadcastReceiver for SetRingtoneService
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev220232.app214731.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev220232.app214731.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio21057$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Set up the BroadcastReceiver for PlaylistManager
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev220232.app214731.Audio21057.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev220232.app214731.Audio21057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev220232.app214731.Audio21057.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev220232.app214731.Audio21057.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev220232.app214731.Audio21057.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio21057$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			cacheReceiver = new Audio21057$AudioCacheServiceReceiver(this);
			registerReceiver(cacheReceiver, CacheBroadcasts.filter());
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		Analytics.startSession(this, "Soundboard");
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the cache sync task, unbinds both services, unregisters every receiver, and drops
	 * cached view references so they are looked up again after a restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (expandable) {
			// Save the playlist unless a save or an expansion is under way
			if (!Audio21057_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistRequest();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}		

		// Unbinding when only binding is set also withdraws a bind request that has not connected
		// yet.
		if (bound || binding) {
			unbindService(audioConnection);
			bound = false;
			binding = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		unbindService(cacheConnection);

		trackTitleView = null;
		
		seekBar = null;
		
		hideRefreshProgress();

		AdManager.stop();
		
		Analytics.endSession(this);
	}

	/**
	 * When the user leaves, for example by pressing Home, playing audio is stopped unless the
	 * activity is being retained.
	 */
	@Override
	protected void onUserLeaveHint() {
		if (audioService != null && !retaining && audioService.isPlaying()) {
			// Audio is playing, and we are no longer needed, so stop audio.
			Intent i = new Intent(audioService.getStopAction());
			startService(i);
		}
	}
}
