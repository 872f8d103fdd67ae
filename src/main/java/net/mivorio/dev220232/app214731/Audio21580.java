/*
 * Shows a list of audio tracks and controls playback of them through a bound player service, with
 * a cache service for downloads and other services for setting ringtones and managing the
 * playlist. onCreate either builds the playlist at once from resource arrays or asks the playlist
 * manager service to load a saved JSON copy. The loaded or expanded playlist comes back as a
 * broadcast to PlaylistManagerReceiver, which installs it, hands it to the player service and
 * redraws the list. Taps, the context menu and the options menu become intents to the player or
 * cache service. onStart binds two services and registers four receivers, and onStop undoes each
 * of them, so changes to one method must be mirrored in the other.
 */
package net.mivorio.dev220232.app214731;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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
import android.widget.ListAdapter;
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
 * Also acts as the click listener for the transport and mode buttons; onClick tells them apart by
 * view id.
 */
public class Audio21580 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * List scroll state saved in onSaveInstanceState and read in onRestoreInstanceState; onResume
	 * applies it once and then clears it so a later resume does not jump back.
	 */
	private Parcelable listState;
	private ListenerHolder blinkHolder;
	/**
	 * The refresh action item, kept only while needRefreshAction is true. While it is null,
	 * showRefreshing can only set refreshInProgress and leave the spinner for onCreateOptionsMenu.
	 */
	private MenuItem refreshItem;
	/**
	 * Whether the resource arrays describe a playlist the manager service must expand. It decides
	 * between loading through the manager and building locally in onCreate, and whether onStop
	 * saves the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * True while a refresh spinner is owed but the menu item to show it on does not exist yet. It
	 * is saved in the bundle so a recreated activity shows the spinner again.
	 */
	private boolean refreshInProgress;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only when the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * The player service. It may be null, and each use in this class checks for that first.
	 */
	AudioService audioService;

	private static final int TROUBLESHOOTING_DIALOG_ID = 0;
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int PROGRESS_DIALOG_ID = 3;

	/**
	 * Group ids mark which action a context menu entry stands for. The entry's item id is the row
	 * position, which onContextItemSelected adds to listOffset to get the playlist index.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_DELETE = 19;
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_STREAM = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_RESET_TIMER = 18;

	/**
	 * Track details shown by the track info dialog. They are written to the bundle in
	 * onSaveInstanceState and read back in onCreate so an open dialog survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Content view of the track info dialog, inflated once in onCreateDialog. onPrepareDialog
	 * fills its children and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the track info dialog, taken in onSaveInstanceState and restored from the
	 * bundle in onCreate.
	 */
	int trackInfoScrollY;
	/**
	 * The item whose track info is being fetched. It is set before the progress dialog is shown
	 * and saved under GETTING_TRACK_INFO, so onCreate can tell a lookup was under way.
	 */
	AudioItem pendingItem;

	/**
	 * Player type read from preferences on every onStart.
	 */
	private PlayerType playbackSource = PlayerType.STREAM;

	/**
	 * Theme index, -1 until onCreate reads it from ActionBarHelper. It also picks the fallback
	 * title used in share text.
	 */
	int currentPosition = -1;
	Playlist playlist;

	/**
	 * Added to list row positions to get playlist indices. Nothing in this class assigns it, so
	 * rows and indices coincide here.
	 */
	private int listOffset;
	TextView timeView;
	SeekBar seekBar;
	private TextView titleView;
	/**
	 * Last status message, kept so onSaveInstanceState can save it even when the title view is
	 * missing.
	 */
	private String statusText;
	private ImageView backgroundImage;

	/**
	 * Preference keys for the first visible row and its pixel offset. saveListPosition writes them
	 * and refreshListView reads them.
	 */
	private final static String LISTVIEW_TOP_INDEX = "listIndex";
	private final static String LISTVIEW_TOP_POSITION = "listTop";

	private final static String LIST_STATE = "listState";
	private final static String GETTING_TRACK_INFO = "GettingTrackInfo";
	private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private final static String START_PROGRESS_WHEN_ACTION_IS_READY = "StartProgressWhenActionReady";
	private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
	private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private final static String TRACK_INFO_YEAR = "TrackInfoYear";
	private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private final static String STATUS_TEXT = "StatusText";

	/**
	 * The cache service, or null while it is unbound. Download and delete then fall back to
	 * starting the service with an intent; cancelling a download is skipped.
	 */
	AudioCacheService audioCacheService;
	/**
	 * serviceBound marks an answered binding to the player service. bindRequested marks one
	 * already asked for, so onStart and playTrack do not bind twice.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;
	boolean cacheServiceBound;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * True only between onRetainNonConfigurationInstance and the next onPause. While it is true,
	 * onDestroy and onUserLeaveHint leave playback running.
	 */
	private boolean configChanging;
	/**
	 * One toast is reused, so repeated repeat-mode taps replace its text instead of queueing new
	 * toasts.
	 */
	private Toast statusToast = null;

	/**
	 * These flags stay true in this class. Each one gates both adding a context or action entry
	 * and handling it, so turning one off hides the option and ignores stale selections.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;
	/**
	 * At most one cache sync runs at a time. The cache receiver cancels the old task before
	 * starting a new one, and onStop cancels any task still running.
	 */
	CacheSyncTask cacheSyncTask;

	boolean blinkVisible = false;

	/**
	 * A Handler built with no arguments posts to the looper of the thread that built the activity,
	 * so runnables posted from onPrepareDialog run later on that thread.
	 */
	private final Handler handler = new Handler();

	ActiveLoader activeLoader;

	Runnable updateRunnable;
	/**
	 * The running track info lookup; onDestroy cancels it.
	 */
	TrackInfoLoader infoTask;

	/**
	 * Both helpers hold a reference to this activity, so they are created once, with the instance.
	 */
	public Audio21580()
	{
		blinkHolder = new ListenerHolder(new BlinkRunnable2(this));
		updateRunnable = new ProgressUpdateRunnable2(this);
	}

	/**
	 * Builds "<listening_to> title (album, artist, year)", keeping only the non-empty parts and
	 * separating them with ", ". For example, title "Song", no album, artist "Band" and year
	 * "1999" give "<listening_to> Song (Band, 1999)". An item with no title falls back to
	 * "<listening_to> uri". It returns "" for a null item, or for one with neither title nor URI;
	 * callers check for "" and use a fallback.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String nowPlayingText = "";
		if (audioItem != null)
		{
			String listeningTo = getString(R.string.listening_to);
			String trackName = audioItem.getTitle();
			if (trackName != null && trackName.length() > 0)
			{
				nowPlayingText = listeningTo + " " + trackName;
				String album = audioItem.getAlbum();
				String artist = audioItem.getArtist();
				String year = audioItem.getYear();
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear)
				{
					nowPlayingText += " (";

					if (hasAlbum)
					{
						nowPlayingText += album;
						if (hasArtist)
						{
							nowPlayingText += ", " + artist;
						}
						if (hasYear)
						{
							nowPlayingText += ", " + year;
						}
					}
					else if (hasArtist)
					{
						nowPlayingText += artist;
						if (hasYear)
						{
							nowPlayingText += ", " + year;
						}
					}
					else if (hasYear)
					{
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				// Items marked to share their URI have it appended after a space, for example
				// "<listening_to> Song (Band) http-uri".
				if (audioItem.shareIncludesUri())
				{
					if (nowPlayingText.length() > 0)
					{
						nowPlayingText += " ";
					}
					String source = audioItem.getUri();
					nowPlayingText += source;
				}
			}
			else
			{
				String source = audioItem.getUri();
				if (source != null && source.length() > 0)
				{
					nowPlayingText = listeningTo + " " + audioItem.getUri();
				}
			}
		}
		return nowPlayingText;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		AdManager.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			final int id = v.getId();

			// Play hands this activity's playlist to the service and starts at the playlist's
			// current index, or 0 without a playlist. PLAYER_TYPE uses the same value as the
			// binding intent in onStart.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// The playlist is set and the change announced before the play intent is sent,
					// so the service starts from this list and not from one it held before.
					audioService.setPlaylist(playlist);
					audioService.notifyPlaylistChanged();
					Intent intent = new Intent(audioService.getPlayAction());
					intent.putExtra("net.mivorio.dev220232.app214731.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("net.mivorio.dev220232.app214731.extra.PLAYER_TYPE", 1);
					startService(intent);
					Analytics.trackEvent("Soundboard", "Play", "Audio21580");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service is playing this playlist, it moves to the previous track
				// itself. Otherwise only the local current index moves, and the list is redrawn so
				// the highlighted row follows.
				if (isServicePlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isServicePlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				// Switches between the two orders on the local playlist only. The choice is
				// neither stored in preferences nor sent to the service; the service picks it up
				// when it next gets this playlist.
				if (currentShuffleMode() == PlayOrder.SEQUENTIAL)
				{
					PlayOrder shuffleMode = PlayOrder.SHUFFLE;
					if (playlist != null)
					{
						playlist.setShuffleMode(shuffleMode);
					}
				}
				else
				{
					PlayOrder shuffleMode = PlayOrder.SEQUENTIAL;
					if (playlist != null)
					{
						playlist.setShuffleMode(shuffleMode);
					}
				}
			}
			else if (id == R.id.indicator_repeat_box)
			{
				// Each tap moves to the next mode in the cycle OFF, ONE_TRACK, ALL_TRACKS, then
				// OFF again. setRepeatMode stores the new mode and shows its message.
				RepeatMode repeatMode = currentRepeatMode();
				switch(repeatMode)
				{
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, "Repeat is off.");
						break;
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, "Repeating current song.");
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, "Repeating all songs.");
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {

		// Item id -1 means the entry carries no row position, so it goes to the superclass
		// unhandled. Otherwise the row comes from the item id and the action from the group. For
		// example, row 3 with listOffset 0 is playlist index 3.
		boolean done = true;

		final int menuItemIndex = item.getItemId();
		if (menuItemIndex != -1)
		{
			final int itemIndex = listOffset + menuItemIndex;
			final int group = item.getGroupId();
			switch (group)
			{
				case CONTEXT_MENU_GROUP_RINGTONE:
				{
					if (showRingtoneOption)
					{
						setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				}
				// Stream and play both go through playTrack; which one the menu offers is decided
				// in TrackContextMenu.
				case CONTEXT_MENU_GROUP_STREAM:
				{
					playTrack(itemIndex);
					Analytics.trackEvent("Soundboard", "Play", "Audio21580");
					break;
				}
				case CONTEXT_MENU_GROUP_NOTIFICATION:
				{
					if (showNotificationOption)
					{
						setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				}
				case CONTEXT_MENU_GROUP_ALARM:
				{
					if (showAlarmOption)
					{
						setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					}
					break;
				}
				case CONTEXT_MENU_GROUP_PLAY:
				{
					playTrack(itemIndex);
					Analytics.trackEvent("Soundboard", "Play", "Audio21580");
					break;
				}
				// Only cacheable items that are not live streams can be downloaded. With the cache
				// service bound the request goes straight to it; otherwise a DOWNLOAD intent
				// starts the service, with AUTOPLAY true here and false in the plain download
				// case.
				case CONTEXT_MENU_GROUP_DOWNLOAD_PLAY:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.getSource().isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.getUri(), false, true);
							}
							else
							{
								Intent intent = new Intent("net.mivorio.dev220232.app214731.AudioCache.action.DOWNLOAD");
								intent.putExtra("net.mivorio.dev220232.app214731.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("net.mivorio.dev220232.app214731.extra.AUTOPLAY", true);
								startService(intent);
							}
							Analytics.trackEvent("Soundboard", "Play", "Audio21580");
						}
					}
					break;
				}
				case CONTEXT_MENU_GROUP_DOWNLOAD:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.getSource().isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.getUri(), false, false);
							}
							else
							{
								Intent intent = new Intent("net.mivorio.dev220232.app214731.AudioCache.action.DOWNLOAD");
								intent.putExtra("net.mivorio.dev220232.app214731.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("net.mivorio.dev220232.app214731.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				// Cancelling needs the bound cache service; unlike download and delete, there is
				// no intent fallback.
				case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
				{
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
					break;
				}
				// Deleting the cached file goes straight to the bound service, or else through a
				// DELETE intent with the item's URI.
				case CONTEXT_MENU_GROUP_DELETE:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(audioItem.getUri());
							}
							else
							{
								Intent intent = new Intent("net.mivorio.dev220232.app214731.AudioCache.action.DELETE");
								intent.putExtra("net.mivorio.dev220232.app214731.extra.FROM_URI", audioItem.getUri());
								startService(intent);
							}
						}
					}
					break;
				}
				// Pause and stop act only on the row that is the current item of the playlist the
				// service is playing. Autoplay is turned off before the intent is sent.
				case CONTEXT_MENU_GROUP_PAUSE:
				{
					if (audioService != null && playlist != null)
					{
						boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
						if (isCurrentItem)
						{
							audioService.notifyPlaylistChanged();
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction());
							startService(intent);
						}
					}
					break;
				}
				case CONTEXT_MENU_GROUP_STOP:
				{
					if (audioService != null && playlist != null)
					{
						boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
						if (isCurrentItem)
						{
							audioService.notifyPlaylistChanged();
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction());
							startService(intent);
						}
					}
					break;
				}
				// For the service's current item, both the playback position and the stored cache
				// progress are reset to 0. For any other row, only the cache progress is reset,
				// which needs the bound cache service. The list is redrawn only when one of these
				// resets happened.
				case CONTEXT_MENU_GROUP_RESET_TIMER:
				{
					if (audioService != null && playlist != null)
					{
						boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
						boolean refreshNeeded = false;
						if (isCurrentItem)
						{
							audioService.notifyPlaylistChanged();
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getEntry(itemIndex), 0);
							}
							refreshNeeded = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getEntry(itemIndex), 0);
							refreshNeeded = true;
						}
						if (refreshNeeded)
						{
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Share text comes from buildNowPlayingText. When that is empty, it becomes
				// "<listening_to> " followed by the action bar title for the current theme index.
				case CONTEXT_MENU_GROUP_SHARE:
				{
					if (showShareOption)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(itemIndex);
							if (audioItem != null)
							{
								String nowPlayingText = buildNowPlayingText(audioItem);
								if (nowPlayingText.length() == 0)
								{
									String title = ActionBarHelper.getTitle(this, currentPosition);
									nowPlayingText = getString(R.string.listening_to) + " " + title;
								}
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
				}
				// Only stores the item and opens the progress dialog; onPrepareDialog then picks
				// and starts the lookup task.
				case CONTEXT_MENU_GROUP_TRACK_INFO:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null)
						{
							audioItem.getSource().isLiveStream();
							pendingItem = audioItem;
							showDialog(PROGRESS_DIALOG_ID);
						}
					}
					break;
				}
				default:
				{
					done = super.onContextItemSelected(item);
				}
			}
		}
		else
		{
			done = super.onContextItemSelected(item);
		}
		return done;
	}

	/**
	 * Ringtones need mounted external storage. Live streams are refused with a toast naming the
	 * sound type. Otherwise SetRingtoneService gets the item, the playlist folder and the
	 * RingtoneManager type, and reports back through the broadcasts SetRingtoneReceiver listens
	 * for.
	 */
	private void setRingtone(int index, int type)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			AudioItem audioItem = null;
			if (playlist != null)
			{
				// An index outside the playlist leaves audioItem null, which leads to the "could
				// not get item" toast.
				if (playlist.isValidIndex(index))
				{
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null)
				{
					if (audioItem.getSource().isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev220232.app214731.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("net.mivorio.dev220232.app214731.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("net.mivorio.dev220232.app214731.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The first call creates a PlaylistAdapter. Later calls swap the playlist into the existing
	 * adapter, relying on this method being the only place that sets the list adapter. The saved
	 * scroll position is then reapplied, defaulting to row 0, offset 0.
	 */
	private void refreshListView(ListView listView)
	{
		if (listView != null)
		{
			ListAdapter listAdapter = getListAdapter();
			if (listAdapter == null)
			{
				listAdapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio21580);
				setListAdapter(listAdapter);
			}
			else
			{
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)listAdapter;
				if (playlistAdapter != null)
				{
					playlistAdapter.setPlaylist(playlist);
				}
			}

			// restore list view scroll position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				int index = prefs.getInt(LISTVIEW_TOP_INDEX, 0);
				int top = prefs.getInt(LISTVIEW_TOP_POSITION, 0);
				getListView().setSelectionFromTop(index, top);
			}
		}
	}

	/**
	 * The text is stored even when no title view exists. The view is looked up again after onStop
	 * or playTrack clears titleView.
	 */
	private void setStatusText(String text)
	{
		statusText = text;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	/**
	 * The mode goes to the service and the local playlist, and its enum name is stored under
	 * REPEAT_MODE, which currentRepeatMode reads first. A null or empty message, as the options
	 * menu passes, shows no toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.setRepeatMode(repeatMode);
		}
		// This preferences file is shared by name with currentRepeatMode, so both must use the
		// same file name and key.
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev220232.app214731.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			if (message != null && message.length() > 0)
			{
				if (statusToast == null)
				{
					statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (statusToast != null)
				{
					statusToast.setText(message);
					statusToast.show();
				}
			}
		}
	}

	/**
	 * Static helpers that each clear one field of the given activity and return the cleared value,
	 * null or 0.
	 */
	static TrackInfoLoader clearInfoTask(Audio21580 activity)
	{
		activity.infoTask = null;
		return null;
	}

	static AudioItem clearPendingItem(Audio21580 activity)
	{
		activity.pendingItem = null;
		return null;
	}

	static int resetTrackInfoScrollY(Audio21580 activity)
	{
		activity.trackInfoScrollY = 0;
		return 0;
	}

	static ActiveLoader clearActiveLoader(Audio21580 activity)
	{
		activity.activeLoader = null;
		return null;
	}

	// Currently does nothing.
	static boolean updateControls()
	{
		return false;
	}

	// Currently does nothing.
	static boolean updateCacheState()
	{
		return false;
	}

	/**
	 * The time view is looked up on first use and kept.
	 */
	final void setTimeText(String text)
	{
		if (timeView == null)
			timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setText(text);
	}

	// True when the cache service holds a local copy of the given source.
	final boolean isCached(String source)
	{
		// The short-circuit order means getFilePath is called only with a bound service and a
		// non-empty source. Otherwise the result is false without touching the file system.
		return audioCacheService != null && source != null && source.length() > 0 && new File(audioCacheService.getFilePath(source)).exists();
	}

	/**
	 * Sets the playlist's current index, then reads the item at the same position from the list
	 * adapter, so adapter rows and playlist indices must line up. With a service present, the
	 * playlist is handed over with autoplay off and a play intent carries the index.
	 */
	private void playTrack(int trackIndex)
	{
		Playlist playlist = this.playlist;
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem audioItem = (AudioItem)getListAdapter().getItem(trackIndex);
		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.notifyPlaylistChanged();
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction());
				intent.putExtra("net.mivorio.dev220232.app214731.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Clearing titleView makes setStatusText look the view up again next time.
				titleView = null;

				// If no binding has been answered yet, the play intent is also used to bind.
				// Setting bindRequested keeps onStart from binding a second time.
				if (!serviceBound)
				{
					bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	// Hands a reloaded playlist to the service unless the service is playing another one,
	// carrying over the service's current track and playback state.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service already holds a playlist that matches the activity's, only the
				// shuffle mode below is copied before the hand-over. The index transfer runs only
				// for a service holding another copy of the same playlist.
				if (!servicePlaylist.matches(playlist))
				{
					// A service playing a different playlist is left alone: returning here skips
					// setPlaylist.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// The service's own index is kept only if the new playlist holds the item the
					// service reports as current at that index. Otherwise the current item is
					// looked up in the new playlist, first as an item and then by source. The
					// result is -1 if it is not found or nothing is playing.
					int itemIndex = servicePlaylist.getCurrentIndex();
					if (itemIndex == -1 || !AudioItem.isSame(newPlaylist.getItem(itemIndex), audioService.getCurrentItem()))
					{
						AudioItem currItem = audioService.getCurrentItem();
						if (currItem != null)
						{
							itemIndex = newPlaylist.indexOf(currItem);
							if (itemIndex == -1)
							{
								itemIndex = newPlaylist.indexOfUri(currItem.getUri());
							}
						}
						else
						{
							itemIndex = -1;
						}
					}
					// Index -1, or one outside the new playlist, leaves the new playlist's own
					// current index as loaded.
					if (newPlaylist.isValidIndex(itemIndex))
					{
						newPlaylist.setCurrentIndex(itemIndex);
					}
				}
				// The service's shuffle mode overrides the one the receiver copied from the
				// activity, whenever the service holds a playlist.
				newPlaylist.setShuffleMode(audioService.getShuffleMode());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.notifyPlaylistChanged();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names for toasts. Any other value throws,
	 * and setRingtone is only called with these three.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		String typeName;
		switch(ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	/**
	 * Builds a seed playlist with the same id, modes and owner as the local build in onCreate, but
	 * without tracks. The resource array ids travel in the intent so the manager service builds
	 * the tracks and, because of SAVE_AFTER_EXPANDING, saves the JSON file. The result comes back
	 * as PLAYLIST_EXPANDED or ERROR.
	 */
	final void expandPlaylist()
	{
		Intent serviceIntent = new Intent("net.mivorio.dev220232.app214731.Audio21580.PlaylistManager.action.EXPAND", null, this, Audio21580_PlaylistManager.class);

		PlaylistExpander expander = new PlaylistExpander(this);
		Playlist source = expander.setId("Audio21580/playlist_214731_220232_21580").setExpandMode(ExpandMode.MANUAL).setShuffleMode(currentShuffleMode()).setRepeatMode(currentRepeatMode()).setOwner(getClass().getName()).build();
		if (source != null)
		{
			serviceIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST", source);
			serviceIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILES_RES_ID", R.array.Audio21580_track_files);
			serviceIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio21580_track_titles);
			serviceIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio21580_track_descriptions);
			serviceIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio21580_track_types);
			serviceIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", "Audio21580_playlist.json");
			serviceIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(serviceIntent);
			showRefreshing();
		}
		else
		{
			// When no seed could be built, the list is redrawn from the playlist already held,
			// which may be null.
			Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
			refreshListView(getListView());
		}
	}

	/**
	 * The stored preference wins, with a default of "OFF". valueOf throws for a stored name that
	 * is not a RepeatMode constant. The playlist and service fallbacks are reached only when no
	 * preferences object is returned.
	 */
	final RepeatMode currentRepeatMode()
	{
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev220232.app214731.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.getRepeatMode();
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Shuffle is not stored in preferences, so it comes from the playlist first, then the service,
	 * and otherwise defaults to SEQUENTIAL.
	 */
	final PlayOrder currentShuffleMode()
	{
		PlayOrder shuffleMode = null;
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.getShuffleMode();
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = PlayOrder.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first visible row and its top edge in pixels, which is negative when that row is
	 * partly scrolled off. For example, row 5 at -20 is later restored by setSelectionFromTop(5,
	 * -20). With no child views the offset is 0.
	 */
	private void saveListPosition()
	{
		int index = getListView().getFirstVisiblePosition();
		View top = getListView().getChildAt(0);
		int position = (top == null ? 0 : top.getTop());

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt(LISTVIEW_TOP_INDEX, index);
				editor.putInt(LISTVIEW_TOP_POSITION, position);
				editor.commit();
			}
		}
	}

	/**
	 * True when the service holds the same playlist as this activity, whether or not anything is
	 * playing. It is false if either side is missing.
	 */
	final boolean isServicePlayingPlaylist()
	{
		boolean playing = false;
		if (audioService != null)
		{
			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				playing = playlist.isSamePlaylist(servicePlaylist);
			}
		}
		return playing;
	}

	/**
	 * Share text comes from the first source that gives text. The first is the service's current
	 * track: its title, unless it equals the no_track string, plus the URI when the item shares
	 * it. The second is the playlist's current item through buildNowPlayingText. The last is
	 * "<listening_to> " with the action bar title.
	 */
	private Intent buildShareIntent()
	{
		String shareText = "";
		if (audioService != null && audioService.hasCurrentTrack())
		{
			String trackName = audioService.getNowPlayingTitle();

			if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
			{
				shareText = getString(R.string.listening_to) + " " + trackName;
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null)
			{
				if (audioItem.shareIncludesUri())
				{
					if (shareText.length() > 0)
					{
						shareText += " ";
					}
					shareText += audioItem.getUri();
				}
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			shareText = buildNowPlayingText(playlist.getCurrentItem());
		}
		if (shareText.length() == 0)
		{
			String title = ActionBarHelper.getTitle(this, currentPosition);
			shareText = getString(R.string.listening_to) + " " + title;
		}
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		return shareIntent;
	}

	/**
	 * With the menu item present, the spinner is shown now and the pending flag cleared. Otherwise
	 * the flag is left for onCreateOptionsMenu, which calls back here once refreshItem exists.
	 */
	private void showRefreshing()
	{
		if (refreshItem != null)
		{
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		}
		else
		{
			refreshInProgress = true;
		}
	}

	/**
	 * Always clears the pending flag, so a spinner requested before the menu existed is dropped
	 * too.
	 */
	final void hideRefreshing()
	{
		if (refreshItem != null)
		{
			refreshItem.setActionView(null);
		}
		refreshInProgress = false;
	}

	/**
	 * Sends the whole playlist to the manager service, which writes it to the same JSON file name
	 * that the load intent in onCreate reads.
	 */
	final void savePlaylist()
	{
		Intent serviceIntent = new Intent("net.mivorio.dev220232.app214731.Audio21580.PlaylistManager.action.SAVE", null, this, Audio21580_PlaylistManager.class);
		serviceIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", "Audio21580_playlist.json");
		serviceIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST", playlist);
		startService(serviceIntent);
	}


	/**
	 * Connection objects for the player and cache services. The same instances must be passed to
	 * unbindService in onStop.
	 */
	private ServiceConnection playerConnection = new PlaylistServiceConnection2(this);

	private ServiceConnection cacheConnection = new CacheServiceConnection2(this);

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		Analytics.init(this);

		// A recreated activity also starts at -1, so the theme index is read again on every
		// creation.
		if (currentPosition == -1)
		{
			currentPosition = ActionBarHelper.getThemeIndex(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			ActionBarHelper.setHomeEnabled(actionBar, false);
			ActionBarHelper.applyTheme(actionBar, currentPosition);
		}

		ListView listView = getListView();

		registerForContextMenu(listView);

		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null)
		{
			backgroundImage.setImageResource(R.drawable.audio21580_background_image);
		}
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null)
		{
			// ARGB colour with alpha 0x7F, a roughly half-transparent grey laid over the
			// background image.
			frosting.setBackgroundColor(0x7F333333);
		}

		// Saved state is restored before the load decision below, because a pending or shown track
		// info dialog changes the load's maximum age.
		boolean gettingInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			gettingInfo = pendingItem != null;

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
			{
				setStatusText(statusText);
			}

			refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_IS_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		// When the manager is already loading, no second load starts. Expandability is computed
		// only on a fresh start, since on recreation it was restored from the bundle above.
		boolean loading = Audio21580_PlaylistManager.isLoading(this);
		if (loading)
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio21580_track_types, R.array.Audio21580_track_files);
				needRefreshAction = playlistExpandable;
			}
			boolean expanding = Audio21580_PlaylistManager.isExpanding(this);
			if (expanding)
			{
				showRefreshing();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio21580_track_types, R.array.Audio21580_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Maximum age of the saved playlist: 24 hours, or 86,400,000 ms. It drops to 0
				// when a track info dialog was open or pending.
				long maxAgeMillis = 24 * 60 * 60 * 1000;
				if (showingTrackInfo || gettingInfo)
				{
					maxAgeMillis = 0;
				}
				Intent loadIntent = new Intent("net.mivorio.dev220232.app214731.Audio21580.PlaylistManager.action.LOAD", null, this, Audio21580_PlaylistManager.class);
				loadIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", "Audio21580_playlist.json");
				loadIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
				startService(loadIntent);
			}
			else
			{
				// A playlist that needs no expanding is built here from the resource arrays and
				// shown at once, with no broadcast round trip.
				PlaylistExpander expander = new PlaylistExpander(this);
				playlist = expander.setId("Audio21580/playlist_214731_220232_21580").setTracks(this, R.array.Audio21580_track_files, R.array.Audio21580_track_titles, R.array.Audio21580_track_descriptions, R.array.Audio21580_track_types).setExpandMode(ExpandMode.MANUAL).setShuffleMode(currentShuffleMode()).setRepeatMode(currentRepeatMode()).setOwner(getClass().getName()).build();
				refreshListView(listView);
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.setup(this, (LinearLayout)this.findViewById(R.id.contentLayout));
		AppStartup.checkLauncherIntent(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// Entries use the row position as item id and the action as group id, which
		// onContextItemSelected relies on. The last argument tells TrackContextMenu whether the
		// row is the current item of the playlist the service is playing.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int itemIndex = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(itemIndex))
		{
			AudioItem audioItem = playlist.getItem(itemIndex);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.getTitle());
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showRingtoneOption)
			{
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption)
			{
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption)
			{
				menu.add(CONTEXT_MENU_GROUP_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption)
			{
				menu.add(CONTEXT_MENU_GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
			}
			TrackContextMenu.addEntries(menu, info.position, audioItem, isServicePlayingPlaylist() && playlist.isCurrentIndex(itemIndex));
		}
	}

	/**
	 * Runs once per dialog id; showDialog reuses the dialog later, so per-show work lives in
	 * onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch(id)
		{
			case PROGRESS_DIALOG_ID:
			{
				final ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);

				progress.setOnCancelListener(new CancelTaskCancelListener2(this));
				break;
			}
			case TRACK_INFO_DIALOG_ID:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				// The OK button and a cancel both go through listeners bound to this activity.
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(R.string.ok, new DismissFlagClickListener2(this)).setOnCancelListener(new DismissFlagCancelListener2(this)).create();
				break;
			}
			case TROUBLESHOOTING_DIALOG_ID:
			{
				dialog = DialogFactory.createDialog(this);
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		// The share provider gets its intent once, when the menu is created, so it shows the track
		// current at that moment.
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
				shareActionProvider.setShareHistoryFileName("share_history.xml");
				Intent shareIntent = buildShareIntent();
				shareActionProvider.setShareIntent(shareIntent);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.addMenuItems(inflater, menu);

		// The refresh item stays only while the playlist is expandable. A spinner requested before
		// the menu existed is shown now.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
			{
				showRefreshing();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Playback stops when the activity really ends; configChanging keeps it playing across a
		// recreation.
		if (audioService != null && !configChanging)
		{
			if (audioService.isPlaying())
			{
				Intent intent = new Intent(audioService.getStopAction());
				startService(intent);
			}
		}
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;

		audioService = null;

		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int actualItemPosition, long id)
	{
		// The row position plus listOffset gives the playlist index; negative results are ignored.
		int position = listOffset + actualItemPosition;
		if (position >= 0)
		{
			playTrack(position);
			Analytics.trackEvent("Soundboard", "Play", "Audio21580");
		}

		super.onListItemClick(l, v, actualItemPosition, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean done = false;

		final int id = item.getItemId();
		if (id == R.id.refresh)
		{
			// The scroll position is saved first, so the redraw after expansion returns to the
			// same rows.
			saveListPosition();
			expandPlaylist();
			Analytics.trackEvent("Soundboard", "Refresh", "Audio21580");
			Analytics.trackEvent("Soundboard", "Refresh", null);

			done = true;
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction());
				startService(intent);
			}
			done = true;
		}
		else if (id == R.id.share)
		{
			Intent shareIntent = buildShareIntent();
			startActivity(shareIntent);
			done = true;
		}
		else if (id == R.id.shuffle_mode_on)
		{
			PlayOrder shuffleMode = PlayOrder.SHUFFLE;
			if (playlist != null)
			{
				playlist.setShuffleMode(shuffleMode);
				done = true;
			}
		}
		else if (id == R.id.shuffle_mode_off)
		{
			PlayOrder shuffleMode = PlayOrder.SEQUENTIAL;
			if (playlist != null)
			{
				playlist.setShuffleMode(shuffleMode);
				done = true;
			}
		}
		else if (id == R.id.repeat_mode_off)
		{
			// The repeat choices count as handled only with a playlist; without one they go on to
			// ActionBarHelper and the superclass.
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				done = true;
			}
		}
		else if (id == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				done = true;
			}
		}
		else if (id == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				done = true;
			}
		}
		else if (id == R.id.goto_current_track)
		{
			Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
			done = true;
		}

		// Unhandled items go to ActionBarHelper first, then to the superclass.
		if (!done)
		{
			done = ActionBarHelper.handleMenuItem(this, item);

			if (!done)
			{
				boolean superDone = super.onOptionsItemSelected(item);
				done = done || superDone;
			}
		}

		return done;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		saveListPosition();

		AdManager.release();
		AdManager.pause();

		// onRetainNonConfigurationInstance runs after onPause and before onDestroy, so a flag it
		// sets still holds in onDestroy, while this reset clears it for the next ordinary pause.
		configChanging = false;
	}

	/**
	 * Runs on every showDialog, so the progress case starts a new lookup each time the dialog
	 * opens.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch(id)
		{
			case TRACK_INFO_DIALOG_ID:
			{
				// The title always shows, using no_title when it is empty. Each of the five
				// optional fields shows its heading, underline and value together, or hides all
				// three when the value is null or empty.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleText.setText(trackInfoTitle);
						}
						else
						{
							titleText.setText(getString(R.string.no_title));
						}
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View underline = trackInfoView.findViewById(R.id.artist_line);
					TextView valueText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (underline != null)
						{
							underline.setVisibility(View.VISIBLE);
						}
						if (valueText != null)
						{
							valueText.setText(trackInfoArtist);
							valueText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (underline != null)
						{
							underline.setVisibility(View.GONE);
						}
						if (valueText != null)
						{
							valueText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					underline = trackInfoView.findViewById(R.id.album_line);
					valueText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (underline != null)
						{
							underline.setVisibility(View.VISIBLE);
						}
						if (valueText != null)
						{
							valueText.setText(trackInfoAlbum);
							valueText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (underline != null)
						{
							underline.setVisibility(View.GONE);
						}
						if (valueText != null)
						{
							valueText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					underline = trackInfoView.findViewById(R.id.year_line);
					valueText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (underline != null)
						{
							underline.setVisibility(View.VISIBLE);
						}
						if (valueText != null)
						{
							valueText.setText(trackInfoYear);
							valueText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (underline != null)
						{
							underline.setVisibility(View.GONE);
						}
						if (valueText != null)
						{
							valueText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					underline = trackInfoView.findViewById(R.id.shoutcast_line);
					valueText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (underline != null)
						{
							underline.setVisibility(View.VISIBLE);
						}
						if (valueText != null)
						{
							valueText.setText(trackInfoShoutcast);
							valueText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (underline != null)
						{
							underline.setVisibility(View.GONE);
						}
						if (valueText != null)
						{
							valueText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					underline = trackInfoView.findViewById(R.id.description_line);
					valueText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (underline != null)
						{
							underline.setVisibility(View.VISIBLE);
						}
						if (valueText != null)
						{
							valueText.setText(trackInfoDescription);
							valueText.setVisibility(View.VISIBLE);
							ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Scrolling is posted so it happens after the dialog has laid out
								// its text.
								scrollView.post(new ScrollToPositionRunnable2(this, scrollView));
							}
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (underline != null)
						{
							underline.setVisibility(View.GONE);
						}
						if (valueText != null)
						{
							valueText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			// Live streams are queried over the network by URI. Asset items open their file
			// descriptor here, with the path prefixed by the playlist folder. All other items use
			// the remote task with the URI.
			case PROGRESS_DIALOG_ID:
			{
				if (pendingItem != null)
				{
					AudioItem audioItem = pendingItem;

					if (audioItem.getSource().isLiveStream())
					{
						pendingItem = audioItem;
						StreamInfoCallback callback = new StreamInfoCallback(this, audioItem);
						NetTrackInfoTask netTask = new NetTrackInfoTask(callback);
						infoTask = netTask;
						netTask.execute(new String[]{audioItem.getUri()});
					}
					else
					{
						pendingItem = audioItem;

						TrackInfoCallback2 callback = new TrackInfoCallback2(this, audioItem);
						if (audioItem.isAsset())
						{
							AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
							infoTask = assetTask;
							try
							{
								AssetFileDescriptor afd;
								String sourceFileSpec = audioItem.getUri();
								// The playlist is null while its manager still loads it; the asset is then not found.
								String bundleDir = playlist != null ? playlist.getFolder() : null;
								if (bundleDir != null && !"".equals(bundleDir))
								{
									sourceFileSpec = bundleDir + "/" + sourceFileSpec;
								}
								afd = getAssets().openFd(sourceFileSpec);
								assetTask.execute(new AssetFileDescriptor[]{afd});
							}
							catch (IOException exception)
							{
								exception.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new TrackInfoFallbackRunnable2(this, audioItem));
								}
							}
						}
						else
						{
							RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
							infoTask = remoteTask;
							remoteTask.execute(new String[]{audioItem.getUri()});
						}
					}
				}
				else
				{
					// Without a pending item the dialog has nothing to fetch. The failure toast is
					// posted instead of shown directly, and the error is tracked.
					if (handler != null)
					{
						handler.post(new TrackInfoFailureToast2(this));
					}
					Analytics.trackEvent("Soundboard", "Show Track Info", "Error (AudioItem null)");
				}
				break;
			}
			case TROUBLESHOOTING_DIALOG_ID:
			{
				DialogFactory.prepareDialog(dialog);
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The repeat_mode_off entry is checked unless the stored mode selects single or all.
		int selectedId = R.id.repeat_mode_off;
		MenuItem item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				RepeatMode repeatMode = currentRepeatMode();
				switch(repeatMode)
				{
					case ONE_TRACK:
						selectedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						selectedId = R.id.repeat_mode_all;
						break;
					case OFF:
						break;
				}
				item = subMenu.findItem(selectedId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onStart and before onResume; the state is kept here and applied to the list
		// in onResume.
		listState = savedInstanceState.getParcelable(LIST_STATE);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (listState != null)
		{
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		AdManager.resume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The list state goes into the bundle, and the scroll offset of an open track info dialog
		// is stored in the field and the bundle alike.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable(LIST_STATE, listState);
		if (pendingItem != null)
		{
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				int position = scrollView.getScrollY();
				trackInfoScrollY = position;
				outState.putInt(TRACK_INFO_SCROLL_Y, position);
			}
		}

		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_ACTION_IS_READY, refreshInProgress);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		AdManager.start();

		ActionBar actionBar = getSupportActionBar();
		ActionBarHelper.updateActionBar(actionBar, currentPosition);

		playbackSource = PodcastPreferences.getPlayerType(this);

		// Binds with an action intent only when neither a binding nor a request is outstanding.
		// The same PLAYER_TYPE value is sent by the play button.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("net.mivorio.dev220232.app214731.soundboard.action.START");
			intent.putExtra("net.mivorio.dev220232.app214731.extra.PLAYER_TYPE", 1);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null. onStop unregisters it and nulls
		// the field, so every start pairs with one stop.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev220232.app214731.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev220232.app214731.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev220232.app214731.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev220232.app214731.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev220232.app214731.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Audio21580.AudioServiceReceiver(this);
			if (audioReceiver != null)
			{
				registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev220232.app214731.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev220232.app214731.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio21580.SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			playlistReceiver = new PlaylistManagerReceiver(this);
			if (playlistReceiver != null)
			{
				IntentFilter filter = new IntentFilter("net.mivorio.dev220232.app214731.Audio21580.PlaylistManager.broadcast.PLAYLIST_LOADED");
				filter.addAction("net.mivorio.dev220232.app214731.Audio21580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				filter.addAction("net.mivorio.dev220232.app214731.Audio21580.PlaylistManager.broadcast.PLAYLIST_SAVED");
				filter.addAction("net.mivorio.dev220232.app214731.Audio21580.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				filter.addAction("net.mivorio.dev220232.app214731.Audio21580.PlaylistManager.broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				registerReceiver(playlistReceiver, filter);
			}
		}
		if (cacheReceiver == null)
		{
			cacheReceiver = new AudioCacheServiceReceiver(this);
			registerReceiver(cacheReceiver, CacheBroadcasts.filter());
		}
		// The cache service is bound on every start, matched by the unconditional unbindService in
		// onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		Analytics.startSession(this, "Soundboard");
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Expandable playlists are saved on stop unless a save is already running.
		if (playlistExpandable)
		{
			if (!Audio21580_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A binding is undone whether or not it was answered yet. Clearing bindRequested here lets
		// the next onStart bind again.
		if (serviceBound || bindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		unbindService(cacheConnection);

		// These views are looked up again after restart, so stale references are dropped here.
		titleView = null;
		seekBar = null;

		hideRefreshing();

		AdManager.stop();
		Analytics.endSession(this);
	}

	/**
	 * Leaving through Home stops the service's playback unless a configuration change is under
	 * way.
	 */
	@Override
	protected void onUserLeaveHint()
	{
		if (audioService != null && !configChanging)
		{
			if (audioService.isPlaying())
			{
				Intent intent = new Intent(audioService.getStopAction());
				startService(intent);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Audio21580 activity;

		public AudioCacheServiceReceiver(Audio21580 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			Audio21580 activity = this.activity;
			// A loaded cache file is brought in line with the files still there and with playback.
			if (CacheBroadcasts.onReceive(activity, activity.playlist, activity.audioService, intent))
			{
				// Any earlier sync task is cancelled first. The new one gets its activity
				// reference before execute, so only one sync touches the activity at a time.
				if (activity.cacheSyncTask != null)
					activity.cacheSyncTask.cancel(true);
				activity.cacheSyncTask = new CacheSyncTask();
				activity.cacheSyncTask.activity = activity;
				activity.cacheSyncTask.execute();
			}
		}
	}

	/**
	 * Player broadcasts are ignored unless the service is playing this activity's playlist. State
	 * changes redraw the list, position changes move the seek bar and time text, and errors set
	 * the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		final Audio21580 activity;

		public AudioServiceReceiver(Audio21580 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			boolean servicePlayingThisPlaylist = activity.isServicePlayingPlaylist();
			if (servicePlayingThisPlaylist)
			{
				if ("net.mivorio.dev220232.app214731.broadcast.STATE_CHANGED".equals(action))
				{
					BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("net.mivorio.dev220232.app214731.broadcast.POSITION_CHANGED".equals(action))
				{
					// Position updates apply only while a seek bar exists. A missing SEEK_POSITION
					// extra counts as 0, which ProgressFormatter turns into the time text.
					if (activity.seekBar != null)
					{
						int seekPos = intent.getIntExtra("net.mivorio.dev220232.app214731.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(seekPos);

						if (activity.timeView == null)
						{
							activity.timeView = (TextView)activity.findViewById(R.id.time_current);
						}
						if (activity.timeView != null)
						{
							activity.timeView.setText(ProgressFormatter.formatTime(seekPos));
						}
					}
				}
				else if ("net.mivorio.dev220232.app214731.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
				}
				else if ("net.mivorio.dev220232.app214731.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("net.mivorio.dev220232.app214731.broadcast.ERROR".equals(action))
				{
					String messageText = intent.getStringExtra("net.mivorio.dev220232.app214731.extra.ERROR_MESSAGE");
					if (messageText != null)
					{
						activity.setStatusText(messageText);
					}
				}
			}
		}
	}

	/**
	 * Receives the results of SetRingtoneService; both the success and the error branch take no
	 * action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		final Audio21580 activity;

		public SetRingtoneReceiver(Audio21580 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.mivorio.dev220232.app214731.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("net.mivorio.dev220232.app214731.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Installs playlists the manager service sends back. PLAYLIST_NOT_LOADED starts an expansion
	 * instead, and ERROR_EXPANDING stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		final Audio21580 activity;

		public PlaylistManagerReceiver(Audio21580 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("net.mivorio.dev220232.app214731.Audio21580.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This must be worked out before the playlist is replaced, since afterwards it
				// would compare against the new one. It is also true when the service holds no
				// playlist at all.
				boolean servicePlayingCurrentPlaylist = (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));

				// The current repeat and shuffle modes are read before the swap, so the user's
				// choices carry over to the loaded playlist.
				RepeatMode repeatMode = activity.currentRepeatMode();
				PlayOrder shuffleMode = activity.currentShuffleMode();
				Playlist newPlaylist = intent.getParcelableExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST");
				if (newPlaylist != null)
				{
					activity.playlist = newPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setShuffleMode(shuffleMode);

					activity.syncServicePlaylist(activity.playlist);
					activity.refreshListView(activity.getListView());
					// The loaded playlist is written back to file at once.
					activity.savePlaylist();
					if (servicePlayingCurrentPlaylist)
					{
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.notifyPlaylistChanged();
					}
				}
			}
			else if ("net.mivorio.dev220232.app214731.Audio21580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				activity.expandPlaylist();
			}
			else if ("net.mivorio.dev220232.app214731.Audio21580.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same hand-over as for a loaded playlist, but without saving, because
				// expandPlaylist asked for a save after expanding. The spinner is hidden even when
				// no playlist arrived.
				boolean servicePlayingCurrentPlaylist = (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));

				RepeatMode repeatMode = activity.currentRepeatMode();
				PlayOrder shuffleMode = activity.currentShuffleMode();
				Playlist newPlaylist = intent.getParcelableExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST");
				if (newPlaylist != null)
				{
					activity.playlist = newPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setShuffleMode(shuffleMode);

					activity.syncServicePlaylist(activity.playlist);
					activity.refreshListView(activity.getListView());
					if (servicePlayingCurrentPlaylist)
					{
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.notifyPlaylistChanged();
					}
				}
				activity.hideRefreshing();
			}
			else if ("net.mivorio.dev220232.app214731.Audio21580.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("net.mivorio.dev220232.app214731.Audio21580.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws for a status name that is not a PlaylistStatus constant. Only
					// ERROR_EXPANDING has an effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch(status)
					{
						case ERROR_EXPANDING:
							activity.hideRefreshing();
							break;
					}
				}
			}
		}
	}
}
