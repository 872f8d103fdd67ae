/*
 * Runs the list screen for one built-in soundboard playlist: it builds or requests the playlist,
 * shows it in a list, and lets the user play, pause, share, download, or set tracks as ringtones.
 * Playback runs in a bound AudioService and downloads in a bound AudioCacheService. The four
 * broadcast receivers read and write the service handles and the playlist field directly, so every
 * use must allow for a null handle. onStart binds the services and registers the receivers, and
 * onStop saves the playlist, cancels the cache sync and undoes each binding and registration. A
 * separate playlist manager service loads, expands and saves the playlist as JSON and answers by
 * broadcast.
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

/**
 * The activity is its own click listener for the play, pause, stop, previous, next, shuffle and
 * repeat controls handled in onClick.
 */
public class Audio25057 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * -1 means not yet resolved; onCreate looks the index up once, and onStart and the share
	 * fallback reuse it for the action bar and app title.
	 */
	int themeIndex = -1;
	
	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;	
	/**
	 * Filled by onRestoreInstanceState and applied once in onResume, then cleared so that later
	 * resumes do not jump back to an old scroll state.
	 */
	private Parcelable listState;
	/**
	 * Last text put in the title line, kept so that onSaveInstanceState can carry it across
	 * recreation even if the view was not found.
	 */
	private String statusText;
	private Audio25057$AudioServiceReceiver audioServiceReceiver;
	private Audio25057$SetRingtoneReceiver ringtoneReceiver;
	private Audio25057$PlaylistManagerReceiver playlistReceiver;
	private Audio25057$AudioCacheServiceReceiver cacheReceiver;
	
	/**
	 * onStop unbinds the player connection when either flag is set and then clears both.
	 * bindRequested also stops onStart from binding a second time while a bind is still pending.
	 */
	boolean serviceConnected = false;
	AudioService audioService;
	private boolean bindRequested = false;
	AudioCacheService audioCacheService;
	boolean cacheServiceBound;
	private TextView trackTitleView;
	SeekBar positionSeekBar;
	TextView currentTimeView;
	private ImageView backgroundImage;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu then shows it once the item is found.
	 */
	private boolean progressPending;
	/**
	 * Set by onRetainNonConfigurationInstance and cleared in every onPause. While it is true,
	 * onDestroy and onUserLeaveHint leave playback running because the activity is only being
	 * recreated.
	 */
	private boolean retainingConfiguration;
	Playlist playlist;
	private boolean playlistExpandable;
	/**
	 * Decides whether the refresh item stays in the options menu. It follows playlistExpandable
	 * and is carried through the saved bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * Added to list positions to get playlist indices. Nothing in this class assigns it, so it
	 * stays 0 and list positions equal playlist indices.
	 */
	private int listOffset;

	/**
	 * Feature switches checked both when the context menu is built and when an item is chosen; all
	 * start true and nothing here changes them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Track details for the info dialog. onPrepareDialog reads them, and onSaveInstanceState and
	 * onCreate carry them across recreation so the dialog can be redrawn.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	/**
	 * Used by onPrepareDialog to post fallback and error work, which then runs after the dialog
	 * preparation has returned.
	 */
	private final Handler mainHandler = new Handler();
	private View trackInfoView;
	TrackInfoLoader loadTask;
	/**
	 * True while the track info dialog shows its data; saved and restored together with
	 * trackInfoScrollY, the scroll offset of its description.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	BoardCacheSyncTask cacheSyncTask;

	/**
	 * Ids for showDialog; onCreateDialog and onPrepareDialog switch on the same three values.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	private static final int TROUBLESHOOTING_DIALOG = 0;

	ActiveLoader activeLoader;

	/**
	 * Turns a playback position into the displayed time text; the position broadcast handler uses
	 * it for the current-time label.
	 */
	static String formatPosition(int position) {
		return ProgressFormatter.formatTime(position);
	}

	/**
	 * Builds a share line. With a title it is the listening_to label, the title, and then album,
	 * artist and year in brackets, keeping only the non-empty ones and appending the URI when the
	 * item asks for it. Without a title it is the label and the URI. A null item, or an item with
	 * neither title nor URI, gives "". Example: title T, artist A, year Y and no album give
	 * "<label> T (A, Y)".
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";
		
		if (audioItem != null) {
			String listeningTo = getString(R.string.listening_to);
			String audioItemTitle = audioItem.getTitle();
			if (audioItemTitle != null && audioItemTitle.length() > 0) {
				nowPlayingText = listeningTo + " " + audioItemTitle;
				boolean haveAlbum = false;
				boolean haveArtist = false;
				boolean haveYear = false;
				String album = audioItem.getAlbum();
				if (album != null && album.length() > 0) {
					haveAlbum = true;
				}
				String artist = audioItem.getArtist();
				if (artist != null && artist.length() > 0) {
					haveArtist = true;
				}
				String year = audioItem.getYear();
				if (year != null && year.length() > 0) {
					haveYear = true;
				}
				
				// The brackets are added only when at least one of the three parts is present, so
				// a bare title gets no empty "()".
				if (haveAlbum || haveArtist || haveYear) {
					nowPlayingText += " (";
					if (haveAlbum) {
						nowPlayingText += album;
						if (haveArtist) {
							nowPlayingText += ", " + artist;
						}
						if (haveYear) {
							nowPlayingText += ", " + year;
						}
					} else if (haveArtist) {
						nowPlayingText += artist;
						if (haveYear) {
							nowPlayingText += ", " + year;
						}
					} else if (haveYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				
				if (audioItem.shareIncludesUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.getUri();
				}
				
			} else {
				// No title: the URI stands in for it, and shareIncludesUri is not consulted on
				// this path.
				String trackName = audioItem.getUri();
				if (trackName != null && trackName.length() > 0) {
					nowPlayingText = listeningTo + " " + audioItem.getUri();
				}				
			}
		}

		return nowPlayingText;
	}
	
	/**
	 * Maps a RingtoneManager type to its user-facing label. Any other value throws, so callers
	 * must pass TYPE_ALARM, TYPE_NOTIFICATION or TYPE_RINGTONE.
	 */
	private String ringtoneTypeLabel(int type) {
		String ringtoneTypeLabel;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			ringtoneTypeLabel = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneTypeLabel = getString(R.string.notification_sound);
			break;				
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneTypeLabel = getString(R.string.ringtone);
			break;
		default: 
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return ringtoneTypeLabel;
	}

	/**
	 * Checks mounted storage, then the playlist, the index and the stream type in that order, and
	 * reports the first failure as a long toast. Only when all checks pass does it start
	 * SetRingtoneService with the item, the playlist folder and the type; the outcome arrives as a
	 * broadcast at the ringtone receiver.
	 */
	private void setRingtone(int position, int ringtoneType) {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	    	AudioItem audioItem = null;
	    	if (playlist != null) {
	    		// An out-of-range position leaves audioItem null, which leads to the "could not
	    		// get selected item" toast below.
	    		if (playlist.isValidIndex(position)) {
	    			audioItem = playlist.getItem(position);	    			
		    	}

	    		if (audioItem != null) {
				 	// Live streams are refused before the service is started, and the toast names
				 	// the kind of sound that was asked for.
				 	if (audioItem.getSource().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
				 		return;
				 	}

		    		Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("net.mivorio.dev220232.app214731.SetRingtoneService.AUDIO_ITEM", audioItem);
					setRingtoneIntent.putExtra("net.mivorio.dev220232.app214731.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
					setRingtoneIntent.putExtra("net.mivorio.dev220232.app214731.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(setRingtoneIntent);
		    	} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		    	}
	    	} else {
				Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
	    	}
	    } else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
	    }		
	}
	
	Runnable postRunnable = new Audio25057ProgressUpdateTask(this);
	
	/**
	 * Binds the list to the current playlist, creating the adapter on first use and otherwise
	 * swapping in the new playlist. It then scrolls to the row index and pixel offset that
	 * saveListPosition stored; both default to 0, which means the top of the list.
	 */
	private void restoreListPosition(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio25057));
			} else {
				PlaylistAdapter listAdapter = (PlaylistAdapter)getListAdapter();
				if (listAdapter != null) {
					listAdapter.setPlaylist(playlist);
				}
			}
	
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
		        int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
		        getListView().setSelectionFromTop(index, top);
			}	
		}
	}

	/**
	 * The text is stored before the view is touched, so it is still saved when no title view
	 * exists. The view is looked up lazily because onStop and playTrack drop the cached reference.
	 */
	private void setStatusText(String statusText) {
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {			
			trackTitleView.setText(statusText);		
		}
	}

	/**
	 * Static bridge so the receiver classes can rebind and reposition the list without calling the
	 * private method.
	 */
	static void showPlaylist(Audio25057 activity, ListView listView) {
		activity.restoreListPosition(listView);
	}

	/**
	 * Applies the mode to the service and the playlist when each is present, and always persists
	 * it under REPEAT_MODE, which getRepeatMode reads first. One Toast is reused, so repeated taps
	 * replace its text instead of queueing new toasts.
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

	static boolean isSeekBarUpdateEnabled() {
		return false;
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and a file exists at the
	 * path the service gives for that URI.
	 */
	static boolean isCached(Audio25057 activity, String uri) {
		return activity.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(activity.audioCacheService.getFilePath(uri)).exists();
	}

	// Hands the playlist to the service, keeping the track the service already has selected.
	static void syncServicePlaylist(Audio25057 activity, Playlist newPlaylist) {
		if (activity.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service playlist already matches the activity's, the index search is
				// skipped. Otherwise a playlist that is not the same one is left alone, and the
				// method returns without touching the service.
				if (!servicePlaylist.matches(activity.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Example: the service is at index 3, but item 3 of the new list is no longer
					// the playing item because the list was rebuilt. indexOf finds the item at 5,
					// or indexOfUri finds it by URI if that fails, and 5 becomes current. With no
					// match the index stays -1, fails isValidIndex, and the current index is left
					// as it was.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(newPlaylist.getItem(index), activity.audioService.getCurrentItem())) {
						AudioItem currentItem = activity.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's shuffle mode overrides whatever the incoming playlist carries,
				// including the mode the receivers set just before calling this.
				newPlaylist.setShuffleMode(activity.audioService.getShuffleMode());
			}
			// Also reached when the service has no playlist yet, so in that case the new one is
			// always installed.
			activity.audioService.setPlaylist(newPlaylist);
			activity.audioService.notifyPlaylistChanged();
		}
	}

	static boolean isNowPlayingUpdateEnabled() {
		return false;
	}

	static boolean isCacheUpdateEnabled() {
		return false;
	}

	static AudioItem clearTrackInfoItem(Audio25057 activity) {
		activity.trackInfoItem = null;
		return null;
	}

	static boolean isTrackInfoUpdateEnabled() {
		return false;
	}

	static int resetTrackInfoScrollY(Audio25057 activity) {
		activity.trackInfoScrollY = 0;
		return 0;
	}

	static TrackInfoLoader clearLoadTask(Audio25057 activity) {
		activity.loadTask = null;
		return null;
	}

	/**
	 * The view is looked up lazily because the field can be null before first use.
	 */
	static void setCurrentTimeText(Audio25057 activity, String text) {
		if (activity.currentTimeView == null) {
			activity.currentTimeView = (TextView)activity.findViewById(R.id.time_current);
		}
		if (activity.currentTimeView != null) {
			activity.currentTimeView.setText(text);
		}
	}

	/**
	 * Static bridge so the service receiver can write the private status text.
	 */
	static void showStatusText(Audio25057 activity, String text) {
		activity.setStatusText(text);
	}

	static ActiveLoader clearActiveLoader(Audio25057 activity) {
		activity.activeLoader = null;
		return null;
	}
	
	boolean blinkVisible = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		
		Analytics.init(this);
		
		// The theme is resolved once per instance; onStart and the share fallback reuse the stored
		// index.
		if (themeIndex == -1) {
			themeIndex = ActionBarHelper.getThemeIndex(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setHomeEnabled(actionBar, false);
			ActionBarHelper.applyTheme(actionBar, themeIndex);
		}
		
		ListView lv = getListView();
		registerForContextMenu(lv);

		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			backgroundImage.setImageResource(R.drawable.audio25057_background_image);
		}

		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			// ARGB colour with alpha 0x7f, about half opacity, over dark grey.
			backgroundFrosting.setBackgroundColor(0x7f333333);
		}
		
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// An info dialog that was open or loading before recreation forces maxAge to 0 below.
			trackInfoPending = trackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");	
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// While the manager is already loading, its PLAYLIST_LOADED broadcast will deliver the
		// playlist, so no new request is sent from this branch.
		if (!Audio25057_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio25057_track_types, R.array.Audio25057_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Normally 1000 × 60 × 60 × 24 = 86,400,000 ms, and 0 when track info is showing
				// or pending; the manager receives the value as MAX_AGE_MILLISECS.
				long maxAge = !showingTrackInfo && !trackInfoPending ? 1000L * 60 * 60 * 24 : 0;  // 24 hours
				Intent loadPlaylistIntent = new Intent("net.mivorio.dev220232.app214731.Audio25057.PlaylistManager.action.LOAD", null, this, Audio25057_PlaylistManager.class);
				loadPlaylistIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", "Audio25057_playlist.json");
				loadPlaylistIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadPlaylistIntent);
	 		} else {
				// A non-expandable playlist is built straight from the resource arrays and shown
				// at once, with no manager round trip.
				playlist = new PlaylistExpander(this)
		        	.setId("Audio25057/playlist_214731_220232_25057")
				    .setTracks(this, R.array.Audio25057_track_files, R.array.Audio25057_track_titles, R.array.Audio25057_track_descriptions, R.array.Audio25057_track_types)
				    .setExpandMode(ExpandMode.MANUAL)
				    .setShuffleMode(getShuffleMode())
				    .setRepeatMode(getRepeatMode())
				    .setOwner(getClass().getName())
				    .build();
				restoreListPosition(lv);
			}
		} else {
			// On a fresh start during a manager load the flags are recomputed; after recreation
			// they already came from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio25057_track_types, R.array.Audio25057_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Restores the spinner for an expansion that is still running. If the menu item does
			// not exist yet, progressPending defers the spinner until it does.
			if (Audio25057_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentLayout);
		AdManager.setup(this, contentLayout);		

		AppStartup.checkLauncherIntent(this);
	}

	private ServiceConnection cacheConnection = new Audio25057CacheConnection(this);
	
    private ServiceConnection playerConnection = new Audio25057PlaybackConnection(this);
    private ListenerHolder blinkHolder = new ListenerHolder(new Audio25057CursorBlinkTask(this));
    
	@Override
	public void onBackPressed() {
		AdManager.onBackPressed(this);
		super.onBackPressed();
	}
	
	/**
	 * Menu item ids carry the list position, and onContextItemSelected adds listOffset back.
	 * Groups 1–4 are added here, and onContextItemSelected also handles groups 6 and 11–19.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    // Only positions that map to a valid playlist index get a menu; otherwise none is built.
	    int position = info.position + listOffset;
	    
	    if (playlist != null) {
	    	if (playlist.isValidIndex(position)) {
	    		AudioItem audioItem = playlist.getItem(position);	    	
	    		if (audioItem != null) {
	    		    menu.setHeaderTitle(audioItem.getTitle());
	    		} else {
	    		    menu.setHeaderTitle(R.string.audio_context_menu_title);
	    		}
	    		if (ringtoneEnabled) {
	    			menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
	    		}
	    		if (notificationEnabled) {
	    			menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
	    		}
	    		if (alarmEnabled) {
	    			menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
	    		}
	    		if (shareEnabled) {
	    			menu.add(4, info.position, 0, R.string.audio_context_menu_share);
	    		}
	    		// The last argument is true only when the service is playing this playlist and the
	    		// pressed row is its current track.
	    		TrackContextMenu.addEntries(menu, info.position, audioItem, isPlayingThisPlaylist() && playlist.isCurrentIndex(position));
	    	}
	    }
	}

	/**
	 * Creates each managed dialog once; onPrepareDialog fills it on every showDialog. The inflated
	 * track info view is kept in a field so that onPrepareDialog and onSaveInstanceState can reach
	 * it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
	    switch(id) {
	    case TROUBLESHOOTING_DIALOG:
	    	dialog = DialogFactory.createDialog(this);
	    	break;
		case TRACK_INFO_DIALOG:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
		    	.setTitle(R.string.track_info_dialog_title)
		    	.setView(trackInfoView)
		    	.setPositiveButton(R.string.ok, new Audio25057DismissClickListener(this))
		    	.setOnCancelListener(new Audio25057DismissCancelListener(this))
		    	.create();
			break;
		case GETTING_TRACK_INFO_DIALOG:		
	        ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
	        dialog = gettingTrackInfoDialog;
	        gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
	        gettingTrackInfoDialog.setIndeterminate(true);
	        gettingTrackInfoDialog.setOnCancelListener(new Audio25057CancelLoadListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
	    return dialog;
	}
	
	/**
	 * Fills the track info dialog from the trackInfo fields, or starts the lookup for the loading
	 * dialog. The loading dialog's preparation is what launches the background task.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch(id) {
		case TROUBLESHOOTING_DIALOG:
			DialogFactory.prepareDialog(dialog);
			break;
		case TRACK_INFO_DIALOG:
			// Each optional field below shows its heading, divider line and text only when it is
			// non-empty; otherwise all three are set to GONE. A missing title shows the no_title
			// string instead.
			if (showingTrackInfo && trackInfoView != null) {
				TextView trackTitleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (trackTitleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						trackTitleTextView.setText(trackInfoTitle);
					} else {
						trackTitleTextView.setText(getString(R.string.no_title));
					}
				}
				
				View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineTextView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingTextView != null) {
						artistHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (artistLineTextView != null) {
						artistLineTextView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingTextView != null) {
						artistHeadingTextView.setVisibility(View.GONE);
					}
					if (artistLineTextView != null) {
						artistLineTextView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				
				View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineTextView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingTextView != null) {
						albumHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (albumLineTextView != null) {
						albumLineTextView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingTextView != null) {
						albumHeadingTextView.setVisibility(View.GONE);
					}
					if (albumLineTextView != null) {
						albumLineTextView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				
				View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineTextView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingTextView != null) {
						yearHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (yearLineTextView != null) {
						yearLineTextView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingTextView != null) {
						yearHeadingTextView.setVisibility(View.GONE);
					}
					if (yearLineTextView != null) {
						yearLineTextView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineTextView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingTextView != null) {
						shoutcastHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineTextView != null) {
						shoutcastLineTextView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingTextView != null) {
						shoutcastHeadingTextView.setVisibility(View.GONE);
					}
					if (shoutcastLineTextView != null) {
						shoutcastLineTextView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineTextView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingTextView != null) {
						descriptionHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineTextView != null) {
						descriptionLineTextView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved scroll offset is applied after the new
							// description text has been laid out.
							scrollView.post(new Audio25057ScrollToPositionTask(this, scrollView));
						}
					}
				} else {
					if (descriptionHeadingTextView != null) {
						descriptionHeadingTextView.setVisibility(View.GONE);
					}
					if (descriptionLineTextView != null) {
						descriptionLineTextView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			} 
			break;
		case GETTING_TRACK_INFO_DIALOG:	
			// A live stream goes to NetTrackInfoTask, an asset to AssetTrackInfoTask through an
			// asset file descriptor, and anything else to RemoteTrackInfoTask by URI. The task is
			// kept in loadTask so that onDestroy can cancel it.
			AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				if (audioItem.getSource().isLiveStream()) {
					trackInfoItem = audioItem;
					StreamStatusLoadedListener streamStatusListener = new StreamStatusLoadedListener(this, audioItem);
					NetTrackInfoTask netTrackInfoTask = new NetTrackInfoTask(streamStatusListener);
					loadTask = netTrackInfoTask;
					netTrackInfoTask.execute(audioItem.getUri());
				} else {
					trackInfoItem = audioItem;
					Audio25057TrackInfoLoadedListener trackInfoListener = new Audio25057TrackInfoLoadedListener(this, audioItem);
					if (audioItem.isAsset()) {
						AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(trackInfoListener);
						loadTask = assetInfoTask;
						try {
							String uriString = audioItem.getUri();
							// The playlist is null while its manager still loads it; the asset is then not found.
							String folder = playlist != null ? playlist.getFolder() : null;
							// Example: folder "sounds" and URI "a.mp3" open "sounds/a.mp3"; a null
							// or empty folder leaves the URI as it is.
							if (folder != null && !"".equals(folder)) {
								uriString = folder + "/" + uriString;
							}
							assetInfoTask.execute(getAssets().openFd(uriString));
						} catch (IOException e) {
							e.printStackTrace();
							// A failed open clears the pending state so the bundle no longer
							// reports a lookup, and the fallback is posted so it runs after this
							// preparation returns.
							loadTask = null;
							trackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Audio25057TrackInfoFallbackTask(this, audioItem));
							}
						}
					} else {
						RemoteTrackInfoTask urlInfoTask = new RemoteTrackInfoTask(trackInfoListener);
						loadTask = urlInfoTask;
						urlInfoTask.execute(audioItem.getUri());
					}
				}
			} else {
				// With no item to look up, an error toast is posted and the failure is recorded in
				// analytics.
				if (mainHandler != null) {
					mainHandler.post(new Audio25057TrackInfoErrorToast(this));
				}
				Analytics.trackEvent("Soundboard", "Show Track Info", "Error (AudioItem null)");
			}
			break;
		default:

		}
	}

	/**
	 * The item id is the list position; -1 means the item did not come from the list menu, so it
	 * goes to the superclass. Unknown groups also return through the superclass, and every handled
	 * group returns true.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean retval;

	    int itemId = item.getItemId();

	    if (itemId != -1) {
		int position = listOffset + itemId;
		switch (item.getGroupId()) {
    		case 1:
    			if (ringtoneEnabled) {
    				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
    			}
    			break;
    		case 2:
    			if (notificationEnabled) {
    				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
    			}
    			break;
    		case 3:
    			if (alarmEnabled) {
    				setRingtone(position, RingtoneManager.TYPE_ALARM);
    			}
    			break;
    		case 4:
    			if (shareEnabled) {
		        	Intent intent = null;
    				if (playlist != null) {
    					// When buildNowPlayingText yields nothing, the message falls back to the
    					// listening_to label plus the app title.
    					AudioItem audioItem = playlist.getItem(position);	    	
    					if (audioItem != null) {
    						String msg = buildNowPlayingText(audioItem);

     		 				 if (msg.length() == 0) {
    		 					String appTitle = ActionBarHelper.getTitle(this, themeIndex);
    		 					msg = getString(R.string.listening_to) + " " + appTitle;
    		 				 }
    		 				  
    		 				intent = new Intent(Intent.ACTION_SEND);
    		 				intent.setType("text/plain");
    		 				intent.putExtra(Intent.EXTRA_TEXT, msg);		 
    					} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    					}
    				} else {
						Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
    				}
    				if (intent != null) {
    					startActivity(intent);
    				}
    			}
    			break;
    		case 6:	
    			// Both stream types open the same loading dialog; the dialog's preparation picks
    			// the loader.
    			if (playlist != null) {
    				AudioItem audioItem = playlist.getItem(position);	    	
		    		if (audioItem != null) {
		    			if (audioItem.getSource().isLiveStream()) {
		    				trackInfoItem = audioItem;
							showDialog(GETTING_TRACK_INFO_DIALOG);
						} else {
		    				trackInfoItem = audioItem;
							showDialog(GETTING_TRACK_INFO_DIALOG);
		    			}
		    		}
    			}
    			break;
    		case 11:
    			if (playlist != null) {
    				AudioItem audioItem = playlist.getItem(position);	    	
		    		// Downloads only cacheable, non-live items. Group 11 autoplays and group 12
		    		// does not, and the intent path sends AUTOPLAY with the same value as the last
		    		// argument of the direct call.
		    		if (audioItem != null && audioItem.isCacheable() && !audioItem.getSource().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(), false, true);
						} else {
							Intent intent = new Intent("net.mivorio.dev220232.app214731.AudioCache.action.DOWNLOAD");
							intent.putExtra("net.mivorio.dev220232.app214731.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("net.mivorio.dev220232.app214731.extra.AUTOPLAY", true);
					 		startService(intent);
						}
						Analytics.trackEvent("Soundboard", "Play", "Audio25057");	
					}
    			}
    			break;
    		case 12:
    			if (playlist != null) {
    				AudioItem audioItem = playlist.getItem(position);	    	
		    		if (audioItem != null && audioItem.isCacheable() && !audioItem.getSource().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(), false, false);
						} else {
							Intent intent = new Intent("net.mivorio.dev220232.app214731.AudioCache.action.DOWNLOAD");
							intent.putExtra("net.mivorio.dev220232.app214731.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("net.mivorio.dev220232.app214731.extra.AUTOPLAY", false);
					 		startService(intent);
						}
					}
    			}
    			break;
    		case 13:
				if (playlist != null) {
					// Cancelling needs a bound cache service; without one the request is dropped.
					if (audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);	    	
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
				}
    			break;
    		case 14:
				playTrack(position);
				Analytics.trackEvent("Soundboard", "Play", "Audio25057");	
    			break;
    		case 15:
				playTrack(position);
				Analytics.trackEvent("Soundboard", "Play", "Audio25057");	
    			break;
    		case 16:   // Contextual Pause
				// Acts only when the row is the current track of the playlist the service is
				// playing. Autoplay is turned off before the pause or stop action is sent.
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				 		audioService.notifyPlaylistChanged();
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction());
						startService(intent);
					}
				}
    			break;
    		case 17:   // Contextual Stop
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.notifyPlaylistChanged();
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction());
						startService(intent);
					}
				}
    			break;
    		case 18:
				// Resets the track to 0. For the playing track the service position is reset as
				// well as the cached progress. For any other track only the cached progress is
				// cleared, and only when the cache service is bound. The rows are redrawn only
				// when something changed.
				if (audioService != null && playlist != null) {
					boolean listChanged = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.notifyPlaylistChanged();
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getEntry(position), 0);
						}
						listChanged = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getEntry(position), 0);
							listChanged = true;
						}
					}
					if (listChanged) {
						BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
    			break;	    			
    		case 19:  // Contextual Clear Cache	
 	 		   if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// With the cache service bound the file is deleted directly; otherwise a
						// DELETE intent starts the service for the same URI.
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.getUri());
						} else {
							Intent intent = new Intent("net.mivorio.dev220232.app214731.AudioCache.action.DELETE");
							intent.putExtra("net.mivorio.dev220232.app214731.extra.FROM_URI", audioItem.getUri());
					 		startService(intent);
						}
					}
 	         	}
    			break;
    		default:
    			return super.onContextItemSelected(item);
		}
		retval = true;
	    } else {
		retval = super.onContextItemSelected(item);
	    }
		return retval;
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		int trackIndex = position + listOffset;
		// Negative indices are skipped, but the superclass is still notified of the click.
		if (trackIndex >= 0) {
			playTrack(trackIndex);
			Analytics.trackEvent("Soundboard", "Play", "Audio25057");	
		}
		super.onListItemClick(list, view, position, id);
	}

	final boolean isPlayingThisPlaylist() {
		// False before the service is bound or while no playlist exists; the receivers use this to
		// ignore playback broadcasts for other playlists.
		boolean isPlayingThisPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		return isPlayingThisPlaylist;
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		// Defaults to the "off" item and checks the item that matches the stored repeat mode each
		// time the menu is shown.
		int itemId = R.id.repeat_mode_off;
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem repeatModeOffMenuItem = repeatModeSubMenu.findItem(itemId);
				if (repeatModeOffMenuItem != null) {
					repeatModeOffMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Prefers the playlist's mode, then the service's, and falls back to SEQUENTIAL when neither
	 * exists.
	 */
	final PlayOrder getShuffleMode() {
		PlayOrder shuffleMode = null;

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getShuffleMode();
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = PlayOrder.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
		
	/**
	 * The stored preference wins, and its default is OFF's name, so a non-null prefs always yields
	 * a mode and the fallbacks run only when prefs is null. A stored string that is not a
	 * RepeatMode name makes valueOf throw.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev220232.app214731.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {		
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
		
	    if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
			   // The share intent is built now, so the provider offers the track that is current
			   // when the menu is created.
			   ShareActionProvider shareActionProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
			   shareActionProvider.setShareHistoryFileName("share_history.xml");
			   Intent shareIntent = createShareIntent();
			   shareActionProvider.setShareIntent(shareIntent);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.addMenuItems(menuInflater, menu);
		
		// The refresh item is kept only for expandable playlists, and a spinner that was requested
		// before the menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Stores the first visible row and its top edge in pixels (negative when the row is partly
	 * scrolled off) so restoreListPosition can return to the same spot.
	 */
	private void saveListPosition() {
		int position = getListView().getFirstVisiblePosition();
		
		int offsetFromTop = 0;
		View topView = getListView().getChildAt(0);
		if (topView != null) {
			offsetFromTop = topView.getTop();
		}
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putInt("listIndex", position);
				ed.putInt("listTop", offsetFromTop);
				ed.commit();
			}
		}
	}
	
	private Intent createShareIntent() {
		String msg = "";

		// The service's current track comes first, then the playlist's current item, then the app
		// title. Example: the service is playing "T" with no shared URI, which gives "<label> T".
		if (audioService != null && audioService.hasCurrentTrack()) {
			String trackTitle = audioService.getNowPlayingTitle();
			// The no_track placeholder title is not shared as if it were a real track.
			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
				msg += getString(R.string.listening_to) + " " + trackTitle;
			}
			AudioItem trackAudioItem = audioService.getCurrentItem();
			if (trackAudioItem != null && trackAudioItem.shareIncludesUri()) {
				if (msg.length() > 0) {
					msg += " ";
				}
				msg += trackAudioItem.getUri();
			}	
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			msg = buildNowPlayingText(playlist.getCurrentItem());
		}
		
		if (msg.length() == 0) {
			String appTitle = ActionBarHelper.getTitle(this, themeIndex);
			msg = getString(R.string.listening_to) + " " + appTitle;
		}
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, msg);
		
		return intent;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Without a menu item the request is kept in progressPending, which onCreateOptionsMenu later
	 * honours.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Sends a playlist built without tracks, together with the resource array ids, so the manager
	 * can fill it and save it to the JSON file afterwards. The spinner stays up until
	 * PLAYLIST_EXPANDED or an expanding error arrives.
	 */
	final void expandPlaylist() {
		Intent expandPlaylistIntent = new Intent("net.mivorio.dev220232.app214731.Audio25057.PlaylistManager.action.EXPAND", null, this, Audio25057_PlaylistManager.class);
		Playlist expandedPlaylist = new PlaylistExpander(this)
        	.setId("Audio25057/playlist_214731_220232_25057")
	        .setExpandMode(ExpandMode.MANUAL)
	        .setShuffleMode(getShuffleMode())
	        .setRepeatMode(getRepeatMode())
	        .setOwner(getClass().getName())
	        .build();
    	// When no playlist is built, the user is told and the current list is shown again.
    	if (expandedPlaylist != null) {
			expandPlaylistIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST", expandedPlaylist);
			expandPlaylistIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILES_RES_ID", R.array.Audio25057_track_files);
			expandPlaylistIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio25057_track_titles);
			expandPlaylistIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio25057_track_descriptions);
			expandPlaylistIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio25057_track_types);
			expandPlaylistIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", "Audio25057_playlist.json");
			expandPlaylistIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(expandPlaylistIntent);
	 		showRefreshProgress();
    	} else {
			Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
			restoreListPosition(getListView());
    	}	
	}

	/**
	 * Sends the current playlist, which may be null, to the manager to be written to the same JSON
	 * file the load request reads.
	 */
	final void savePlaylist() {
		Intent savePlaylistIntent = new Intent("net.mivorio.dev220232.app214731.Audio25057.PlaylistManager.action.SAVE", null, this, Audio25057_PlaylistManager.class);
		savePlaylistIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", "Audio25057_playlist.json");
		savePlaylistIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST", playlist);
		startService(savePlaylistIntent);
	}
	
	
	/**
	 * Shuffle and repeat items are handled only when a playlist exists. Shuffle changes only the
	 * playlist, while repeat also updates the service and the stored preference. Unhandled items
	 * go to ActionBarHelper first and then to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_on: {
				PlayOrder shuffleMode = PlayOrder.SHUFFLE;
				if (playlist != null) {
					playlist.setShuffleMode(shuffleMode);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				PlayOrder shuffleMode = PlayOrder.SEQUENTIAL;
				if (playlist != null) {
					playlist.setShuffleMode(shuffleMode);
					handled = true;
				}
				break;
			}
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
			case R.id.refresh:
				// The position is saved first so the rebuilt list can return to it when the
				// expansion result arrives.
				saveListPosition();
				expandPlaylist();
				Analytics.trackEvent("Soundboard", "Refresh", "Audio25057");	
				Analytics.trackEvent("Soundboard", "Refresh", null);
				handled = true;
				break;
			case R.id.stop:  
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.share:
				Intent intent = createShareIntent();
				startActivity(intent);
				handled = true;
				break;
		}			
		return handled ? true : ActionBarHelper.handleMenuItem(this, item) ? true : super.onOptionsItemSelected(item);	
	}
	
	
	/**
	 * Stops playback only when the activity is really ending and not being recreated. It also
	 * cancels any running track-info lookup and drops the background image's drawables.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (audioService != null) {
			if (!retainingConfiguration) {
				if (audioService.isPlaying()) {
					Intent intent = new Intent(audioService.getStopAction());
					startService(intent);
				}
			}
		}
		
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	/**
	 * Saves the list position every time the screen leaves the foreground, and clears
	 * retainingConfiguration, which a following onRetainNonConfigurationInstance sets again during
	 * recreation.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();
		AdManager.release();	
	
		AdManager.pause();
		retainingConfiguration = false;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * The list state restored earlier is applied once and then cleared.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
        	getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		AdManager.resume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfiguration = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * The keys here must match those read in onCreate and onRestoreInstanceState. trackInfoItem is
	 * written only when non-null, so onCreate reads a missing key back as no pending lookup.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is showing;
		// otherwise the previous value is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY); 
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		AdManager.start();

		ActionBarHelper.updateActionBar(getSupportActionBar(), themeIndex);

		playerMode = PodcastPreferences.getPlayerType(this);
		
		// Binds the player at most once until onStop clears the flags.
		if (!serviceConnected && !bindRequested) {
			bindRequested = true;
			Intent bindIntent = new Intent("net.mivorio.dev220232.app214731.soundboard.action.START");
			
			bindIntent.putExtra("net.mivorio.dev220232.app214731.extra.PLAYER_TYPE", 1);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only if its field is null; onStop unregisters it and nulls
		// the field so the next onStart registers it again.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev220232.app214731.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev220232.app214731.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev220232.app214731.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev220232.app214731.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev220232.app214731.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio25057$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev220232.app214731.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev220232.app214731.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio25057$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev220232.app214731.Audio25057.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev220232.app214731.Audio25057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev220232.app214731.Audio25057.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev220232.app214731.Audio25057.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev220232.app214731.Audio25057.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio25057$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			cacheReceiver = new Audio25057$AudioCacheServiceReceiver(this);
			registerReceiver(cacheReceiver, CacheBroadcasts.filter());
		}
		// The cache service is bound on every start and unbound on every stop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		Analytics.startSession(this, "Soundboard");
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Saves the expandable playlist unless the manager is already saving.
		if (playlistExpandable && !Audio25057_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// The cache sync is cancelled before the receivers go, and the field is nulled so the next
		// cache broadcast starts a fresh task.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceConnected || bindRequested) {
			unbindService(playerConnection);
			serviceConnected = false;
			bindRequested = false;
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
		
		// Dropped so that the next update looks the views up again.
		trackTitleView = null;
		positionSeekBar = null;
		
		hideRefreshProgress();
		AdManager.stop();
		Analytics.endSession(this);
	}
	

	/**
	 * Leaving with Home or a similar action stops playback, unless the activity is being
	 * recreated.
	 */
	@Override
	protected void onUserLeaveHint() {
		if (audioService != null) {
			if (!retainingConfiguration) {
				if (audioService.isPlaying()) {
					Intent intent = new Intent(audioService.getStopAction());
					startService(intent);
				}
			}
		}
	}

	
	/**
	 * Marks the track as current, hands the whole playlist to the service and asks it to play that
	 * index. The adapter lookup uses the same number as a list position, which matches the
	 * playlist index while listOffset is 0.
	 */
	private void playTrack(int position) {	
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem audioItem = (AudioItem)getListAdapter().getItem(position);	
		if (audioItem != null && audioService != null) {
	    	audioService.setPlaylist(playlist);		    	
			audioService.notifyPlaylistChanged();
			audioService.setAutoPlay(false);
			
			Intent intent = new Intent(audioService.getPlayAction());
	 		intent.putExtra("net.mivorio.dev220232.app214731.extra.TRACK_INDEX", position);
	 		startService(intent);
			trackTitleView = null;
			// When the connection flag is down, the play intent is also used to bind the service
			// again.
			if (!serviceConnected) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	@Override
	public void onClick(View view) {
    	if (view != null) {
   	    	int viewId = view.getId();
   	    
 	    	if (viewId == R.id.play) {
 	    		if (audioService != null) {
 	    			audioService.setPlaylist(playlist);
 	    			audioService.notifyPlaylistChanged();
 	    			Intent intent = new Intent(audioService.getPlayAction());
 	    			// Without a playlist the service is told to play index 0.
 	    			intent.putExtra("net.mivorio.dev220232.app214731.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
 	    			intent.putExtra("net.mivorio.dev220232.app214731.extra.PLAYER_TYPE", 1);
 	    			startService(intent);
	    			Analytics.trackEvent("Soundboard", "Play", "Audio25057");	
 	    		}
			} else if (viewId == R.id.pause) {  
 				if (audioService != null) {
 					Intent intent = new Intent(audioService.getPauseAction());
 					startService(intent);
 				}
			} else if (viewId == R.id.stop) {  
 				if (audioService != null) {
	    			Intent intent = new Intent(audioService.getStopAction());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// While the service plays this playlist it moves the track itself; otherwise only
				// the local playlist selection moves and the rows are redrawn.
				if (isPlayingThisPlaylist()) {
	 				Intent intent = new Intent(audioService.getPreviousAction());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
			 			BaseAdapter adapter = (BaseAdapter)getListAdapter();
			 			if (adapter != null) {
			 				adapter.notifyDataSetChanged();
			 			}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
	 				Intent intent = new Intent(audioService.getNextAction());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(AdvanceMode.MANUAL);
			 			BaseAdapter adapter = (BaseAdapter)getListAdapter();
			 			if (adapter != null) {
			 				adapter.notifyDataSetChanged();
			 			}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle_box) {
				if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
					PlayOrder shuffleMode = PlayOrder.SHUFFLE;
					if (playlist != null) {
						playlist.setShuffleMode(shuffleMode);
					}
				} else {
					PlayOrder shuffleMode = PlayOrder.SEQUENTIAL;
					if (playlist != null) {
						playlist.setShuffleMode(shuffleMode);
					}
				}
			} else if (viewId == R.id.indicator_repeat_box) {
				RepeatMode repeatMode = getRepeatMode(); 
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast at
				// each step.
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
	}}
