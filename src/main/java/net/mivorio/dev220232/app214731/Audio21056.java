/*
 * Runs a sound board screen that lists a playlist of tracks, plays them through a bound audio
 * service and downloads them through a bound cache service. The playlist comes either straight
 * from resource arrays or, when it can be expanded, from a playlist manager service that loads,
 * expands and saves it as a JSON file and answers with broadcasts the nested receivers handle.
 * onStart binds both services and registers the receivers, and onStop saves the playlist, unbinds
 * and unregisters, so the service references may be null and most calls check them first. List
 * taps, player buttons, the options menu and a per-row context menu become service intents,
 * ringtone requests, share intents or track-info dialogs, whose state is kept across recreation in
 * the saved instance state.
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

public class Audio21056 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * -1 until onCreate takes the theme index; it picks the action bar theme and the board title
	 * used as fallback share text.
	 */
	int selectedIndex = -1;
	/**
	 * Found lazily by the service receiver when the first position update arrives.
	 */
	TextView timeCurrentView;
	/**
	 * Position broadcasts update nothing while this is null; onStop sets it back to null.
	 */
	SeekBar seekBar;
	private ImageView backgroundImage;
	private TextView trackTitleView;
	/**
	 * Kept so the status line survives recreation through the StatusText key.
	 */
	private String statusText;

	/**
	 * One toast reused by setRepeatMode, so quick taps on the repeat box replace its text instead
	 * of queueing several toasts.
	 */
	private Toast toast = null;

	/**
	 * Created with the activity, so posted runnables run on its thread after onPrepareDialog has
	 * returned.
	 */
	private final Handler handler = new Handler();

	/**
	 * Refreshed from the podcast preferences on each onStart.
	 */
	private PlayerType sourceType = PlayerType.STREAM;
	/**
	 * serviceConnected and connectionPending together keep onStart and playTrack from binding
	 * twice; onStop unbinds when either is set and clears both.
	 */
	boolean serviceConnected = false;
	private boolean connectionPending = false;

	AudioService audioService;
	AudioCacheService audioCacheService;
	Playlist playlist;
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * At most one sync runs: the cache receiver cancels the old task before starting a new one,
	 * and onStop cancels it.
	 */
	CacheRefreshTask cacheSyncTask;
	/**
	 * The task loading data for the track-info dialog; onDestroy cancels it.
	 */
	TrackInfoLoader trackInfoLoader;
	/**
	 * Item whose details dialog 3 loads; saved as GettingTrackInfo so a recreated activity knows a
	 * fetch was under way and requests the playlist with maxAge 0.
	 */
	AudioItem trackInfoItem;
	/**
	 * Shown by dialog 2 and carried through the saved instance state; an empty or null value hides
	 * its heading, line and text in the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the track-info scroll view, saved only while that dialog is showing.
	 */
	int trackInfoScrollY;
	/**
	 * playlistExpandable decides whether onStop saves the playlist, needRefreshAction keeps the
	 * refresh menu item, and refreshInProgress remembers a spinner asked for before that item
	 * existed.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;
	private boolean refreshInProgress;

	/**
	 * All five flags start true and, being private, are never changed here; each gates adding and
	 * handling its context menu entry or the share action.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	boolean blinkVisible = false;
	/**
	 * Added to list positions to get playlist indexes; it is private and never assigned, so it
	 * stays 0 and row 4 means playlist index 4.
	 */
	private int listOffset;

	ActiveLoader activeLoader;

	/**
	 * Null until the options menu is built with a refresh item; showRefreshProgress uses it to
	 * swap in the progress view.
	 */
	private MenuItem refreshMenuItem;
	boolean cacheServiceBound = false;
	/**
	 * True from onRetainNonConfigurationInstance until the next onPause, so onDestroy and
	 * onUserLeaveHint leave playback running during a configuration change.
	 */
	private boolean retainingInstance;

	/**
	 * Held from onRestoreInstanceState until onResume applies it to the list view.
	 */
	private Parcelable listState;

	private ServiceConnection audioConnection = new Audio21056PlaybackConnection(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection(this);
	/**
	 * Each receiver is non-null only while registered: onStart creates and registers it, and
	 * onStop unregisters it and sets it back to null.
	 */
	private Audio21056$AudioServiceReceiver audioServiceReceiver;
	private Audio21056$SetRingtoneReceiver ringtoneReceiver;
	private Audio21056$PlaylistManagerReceiver playlistReceiver;
	private Audio21056$AudioCacheServiceReceiver cacheReceiver;
	private ListenerHolder blinkHolder = new ListenerHolder(new ServiceCallback(this));

	Runnable positionUpdater = new PositionUpdater(this);

	/**
	 * Builds the listening-to line for an item: the title, then album, artist and year in brackets
	 * joined by commas, then the URI when the item shares it. Example: title Song, no album,
	 * artist Band, year 1999 gives the prefix plus " Song (Band, 1999)". With no title it falls
	 * back to the prefix plus the URI, and a null item or one with neither gives an empty string,
	 * which callers replace with the board title.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";

		if (item != null)
		{
			String prefix = getString(R.string.listening_to);
			String title = item.getTitle();

			if (title != null && title.length() > 0)
			{
				nowPlayingText = prefix + " " + title;

				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasAlbum || hasArtist || hasYear)
				{
					nowPlayingText += " (";

					if (hasAlbum)
					{
						nowPlayingText += album;

						if (hasArtist)
							nowPlayingText += ", " + artist;

						if (hasYear)
							nowPlayingText += ", " + year;
					}
					else if (hasArtist)
					{
						nowPlayingText += artist;

						if (hasYear)
							nowPlayingText += ", " + year;
					}
					else if (hasYear)
					{
						nowPlayingText += year;
					}

					nowPlayingText += ")";
				}

				if (item.shareIncludesUri())
				{
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";

					nowPlayingText += item.getUri();
				}
			}
			else
			{
				title = item.getUri();

				if (title != null && title.length() > 0)
					nowPlayingText = prefix + " " + item.getUri();
			}
		}

		return nowPlayingText;
	}

	/**
	 * Asks SetRingtoneService to use the playlist item at index as the given sound type, passing
	 * the item, the playlist folder and the type as extras. Unmounted external storage, a missing
	 * playlist, an out-of-range index and a live stream each end in a toast instead.
	 */
	private void setRingtone(int index, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			AudioItem item = null;

			if (playlist != null)
			{
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);

				if (item != null)
				{
					// Live streams are refused, with the sound type named in the message.
					if (item.getSource().isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent svcIntent = new Intent(this, SetRingtoneService.class);

						svcIntent.putExtra("net.mivorio.dev220232.app214731.SetRingtoneService.AUDIO_ITEM", item);
						svcIntent.putExtra("net.mivorio.dev220232.app214731.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						svcIntent.putExtra("net.mivorio.dev220232.app214731.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(svcIntent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Attaches the playlist to the list, creating the adapter on first use and swapping its
	 * playlist afterwards, then scrolls to the row and pixel offset that saveListPosition stored
	 * in the activity's private preferences. With nothing stored both default to 0, the top of the
	 * list. The playlist receiver calls it after each playlist swap, so a reload keeps the list
	 * where it was.
	 */
	void restoreListPosition(ListView listView)
	{
		if (listView != null)
		{
			if (getListAdapter() == null)
			{
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio21056));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);

				getListView().setSelectionFromTop(listIndex, listTop);
			}
		}
	}

	/**
	 * Stores the text for saving and shows it in the track title view, found on first use;
	 * playTrack and onStop reset that reference so the next call looks the view up again.
	 */
	void setStatusText(String status)
	{
		statusText = status;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(status);
	}

	/**
	 * Applies a repeat mode to the service and the playlist and stores its name under REPEAT_MODE
	 * in the shared preferences file that getRepeatMode reads first, so the choice outlives the
	 * activity. The toast appears only for a non-empty message; the options menu passes null and
	 * stays silent.
	 */
	private void setRepeatMode(RepeatMode mode, String msg)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.setRepeatMode(mode);

		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev220232.app214731.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes before returning, so a getRepeatMode call right after sees the new
				// value.
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
		{
			if (msg != null && msg.length() > 0)
			{
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

				if (toast != null)
				{
					toast.setText(msg);
					toast.show();
				}
			}
		}
	}

	/**
	 * Returns whether the cached copy of the given URI exists on storage.
	 */
	boolean isFileCached(String uri)
	{
		return audioCacheService != null
				&& uri != null
				&& uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Makes index the playlist's current track, hands the playlist to the service with autoplay
	 * off, and starts the service's play action with TRACK_INDEX. Nothing happens when the adapter
	 * has no item there or the service is not bound. If the service is not yet connected it also
	 * binds with the same intent and marks the connection pending.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		AudioItem item = (AudioItem)getListAdapter().getItem(index);
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.notifyPlaylistChanged();
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction());
				intent.putExtra("net.mivorio.dev220232.app214731.extra.TRACK_INDEX", index);

				startService(intent);

				// Dropped so the next setStatusText looks the view up again.
				trackTitleView = null;

				if (!serviceConnected)
				{
					connectionPending = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Maps a sound type to the text used in messages: 1 ringtone, 2 notification sound, 4 alarm
	 * sound; any other value throws, and the callers here pass only these three.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String typeName;

		switch (ringtoneType)
		{
		case 1:
			typeName = getString(R.string.ringtone);
			break;
		case 2:
			typeName = getString(R.string.notification_sound);
			break;
		case 4:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return typeName;
	}

	/**
	 * Asks the playlist manager to expand the board's playlist: the builder sets identity, expand
	 * mode, order, repeat and owner, while the four track resource arrays and the JSON file name
	 * travel as extras, with saving after expansion requested. The playlist receiver takes the
	 * PLAYLIST_EXPANDED or ERROR answer and clears the spinner shown here. If the builder yields
	 * no playlist, a toast appears and the current list is redrawn at its saved position.
	 */
	final void expandPlaylist()
	{
		Intent svcIntent = new Intent("net.mivorio.dev220232.app214731.Audio21056.PlaylistManager.action.EXPAND", null,
				Audio21056.this, Audio21056_PlaylistManager.class);

		Playlist playlist = new PlaylistExpander(this)
				.setId("Audio21056/playlist_214731_220232_21056")
				.setExpandMode(ExpandMode.MANUAL)
				.setShuffleMode(getPlayOrder())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName())
				.build();

		if (playlist != null)
		{
			svcIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST", playlist);
			svcIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILES_RES_ID", R.array.Audio21056_track_files);
			svcIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio21056_track_titles);
			svcIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio21056_track_descriptions);
			svcIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio21056_track_types);
			svcIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", "Audio21056_playlist.json");
			svcIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(svcIntent);

			showRefreshProgress();
		}
		else
		{
			Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();

			restoreListPosition(getListView());
		}
	}

	/**
	 * Returns the mode stored by setRepeatMode, or OFF when none is stored. A stored name that is
	 * not a RepeatMode constant makes valueOf throw IllegalArgumentException. The playlist and the
	 * service are asked only if the preferences come back null.
	 */
	final RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;

		if (repeatMode == null)
		{
			SharedPreferences prefs = getSharedPreferences("net.mivorio.dev220232.app214731.SoundBoardActivity", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
			}
		}

		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.getRepeatMode();
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Play order is not stored: it comes from the playlist, else the bound service, else
	 * SEQUENTIAL, so it resets when neither exists.
	 */
	final PlayOrder getPlayOrder()
	{
		PlayOrder playOrder = null;

		if (playOrder == null)
		{
			if (playlist != null)
				playOrder = playlist.getShuffleMode();
			else if (audioService != null)
				playOrder = audioService.getShuffleMode();
			else
				playOrder = PlayOrder.SEQUENTIAL;
		}

		return playOrder;
	}

	/**
	 * Stores the first visible row and the top edge of its view, which is negative when the row is
	 * partly scrolled off. Example: row 5 shifted up 20 pixels stores listIndex 5 and listTop -20,
	 * and restoreListPosition returns to exactly that place. An empty list stores listTop 0.
	 */
	private void saveListPosition()
	{
		int listIndex = getListView().getFirstVisiblePosition();
		int listTop = 0;

		View listItem = getListView().getChildAt(0);
		if (listItem != null)
			listTop = listItem.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				editor.commit();
			}
		}
	}

	/**
	 * True when the bound service holds this board's playlist; the transport buttons send service
	 * actions only then, and the service receiver ignores broadcasts otherwise.
	 */
	final boolean isPlaylistPlaying()
	{
		return (audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Builds a plain-text share intent, choosing its text in order: the service's now-playing
	 * title, skipped when it equals the no-track text, plus the URI if the item shares it; else
	 * the playlist's current item text; else, when the text is still empty, the prefix with the
	 * board title.
	 */
	private Intent buildShareIntent()
	{
		String message = "";

		if (audioService != null
				&& audioService.hasCurrentTrack())
		{
			String title = audioService.getNowPlayingTitle();

			if (title != null
					&& title.length() > 0
					&& !title.equals(getString(R.string.no_track)))
			{
				String prefix = getString(R.string.listening_to);
				message = prefix + " " + title;
			}

			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.shareIncludesUri())
			{
				if (message.length() > 0)
					message += " ";

				message += item.getUri();
			}
		}
		else if (playlist != null
				&& playlist.getCurrentIndex() != -1)
		{
			message = getNowPlayingText(playlist.getCurrentItem());
		}

		if (message.length() == 0)
		{
			String channelName = ActionBarHelper.getTitle(this, selectedIndex);
			String prefix = getString(R.string.listening_to);

			message = prefix + " " + channelName;
		}

		Intent intent = new Intent(Intent.ACTION_SEND);

		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, message);

		return intent;
	}

	/**
	 * Shows the spinner in the refresh menu item if that item exists; otherwise it sets
	 * refreshInProgress so onCreateOptionsMenu shows it once the item is there, because onCreate
	 * can ask before the menu is built.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);

			refreshInProgress = false;
		}
		else
		{
			refreshInProgress = true;
		}
	}

	/**
	 * Clears both the spinner and the pending flag, so a later menu build shows no spinner.
	 */
	final void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);

		refreshInProgress = false;
	}

	/**
	 * Sends the current playlist to the manager under the same file name that LOAD and EXPAND use.
	 */
	final void savePlaylist()
	{
		Intent svcIntent = new Intent("net.mivorio.dev220232.app214731.Audio21056.PlaylistManager.action.SAVE", null,
				Audio21056.this, Audio21056_PlaylistManager.class);

		svcIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", "Audio21056_playlist.json");
		svcIntent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST", playlist);

		startService(svcIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	public void onBackPressed()
	{
		AdManager.onBackPressed(this);

		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();

			if (viewId == R.id.play)
			{
				// Play hands the playlist to the service and starts at its current index, or 0
				// without a playlist; PLAYER_TYPE 1 is the same value onStart binds with.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.notifyPlaylistChanged();

					Intent intent = new Intent(audioService.getPlayAction());
					intent.putExtra("net.mivorio.dev220232.app214731.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("net.mivorio.dev220232.app214731.extra.PLAYER_TYPE", 1);
					startService(intent);

					Analytics.trackEvent("Soundboard", "Play", "Audio21056");
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction()));
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction()));
			}
			else if (viewId == R.id.prev)
			{
				// If the service plays this playlist it steps tracks itself; otherwise only the
				// local current index moves and the list is redrawn to mark it.
				if (isPlaylistPlaying())
				{
					startService(new Intent(audioService.getPreviousAction()));
				}
				else if (playlist != null)
				{
					playlist.previous();

					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlaylistPlaying())
				{
					startService(new Intent(audioService.getNextAction()));
				}
				else if (playlist != null)
				{
					playlist.next(AdvanceMode.MANUAL);

					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle_box)
			{
				// Toggles between the two orders on the local playlist only; getPlayOrder reads it
				// back from there.
				PlayOrder newOrder = (getPlayOrder() == PlayOrder.SEQUENTIAL) ? PlayOrder.SHUFFLE : PlayOrder.SEQUENTIAL;
				if (playlist != null)
				{
					playlist.setShuffleMode(newOrder);
				}
			}
			else if (viewId == R.id.indicator_repeat_box)
			{
				RepeatMode newMode = RepeatMode.OFF;

				RepeatMode repeatMode = getRepeatMode();

				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
				// new mode.
				switch (repeatMode)
				{
				case OFF:
					newMode = RepeatMode.ONE_TRACK;
					setRepeatMode(newMode, "Repeating current song.");
					break;
				case ONE_TRACK:
					newMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(newMode, "Repeating all songs.");
					break;
				case ALL_TRACKS:
					newMode = RepeatMode.OFF;
					setRepeatMode(newMode, "Repeat is off.");
					break;
				}

			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		// Dispatches on the group id. Groups 1 to 3 set the row as ringtone, notification or alarm
		// sound (types 1, 2 and 4), 4 shares it, 6 opens the track-info progress dialog, 11 and 12
		// download with or without playing, 13 cancels a download, 14 and 15 play, 16 and 17 pause
		// or stop only the row the service is playing, 18 rewinds it, and 19 deletes its cached
		// copy. Any other group, and an item id of -1, goes to the superclass.
		boolean handled;

		int itemId = item.getItemId();

		if (itemId != -1)
		{
			// The menu item id holds the list position of the selected row.
			int pos = listOffset + itemId;

			switch (item.getGroupId())
			{
			case 1:
				if (ringtoneMenuEnabled)
					setRingtone(pos, 1);
				break;
			case 2:
				if (notificationMenuEnabled)
					setRingtone(pos, 2);
				break;
			case 3:
				if (alarmMenuEnabled)
					setRingtone(pos, 4);
				break;
			case 4:
				if (shareMenuEnabled)
				{
					// The share text falls back to the prefix plus the board title when the item
					// yields no text.
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null)
						{
							String message = getNowPlayingText(audioItem);

							if (message.length() == 0)
							{
								String channelName = ActionBarHelper.getTitle(this, selectedIndex);
								String prefix = getString(R.string.listening_to);

								message = prefix + " " + channelName;
							}

							intent = new Intent(Intent.ACTION_SEND);

							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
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

					if (intent != null)
						startActivity(intent);
				}
				break;
			case 6:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null)
						{
							audioItem.getSource().isLiveStream();

							// Stored before showDialog so onPrepareDialog for dialog 3 knows which
							// item to load.
							trackInfoItem = audioItem;

							showDialog(3);
						}
					}
				}
				break;
			case 11:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(pos);

						if (audioItem != null)
						{
							// Only cacheable items that are not live streams are downloaded; the
							// others are ignored without a message.
							if (audioItem.isCacheable() &&
									!audioItem.getSource().isLiveStream())
							{
								boolean playWhenReady = true;

								// A direct call when the cache service is bound, else the same
								// request goes out as a DOWNLOAD intent.
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.getUri(), false, playWhenReady);
								}
								else
								{
									Intent intent = new Intent("net.mivorio.dev220232.app214731.AudioCache.action.DOWNLOAD");
									intent.putExtra("net.mivorio.dev220232.app214731.extra.FROM_URI", audioItem.getUri());
									intent.putExtra("net.mivorio.dev220232.app214731.extra.AUTOPLAY", playWhenReady);

									startService(intent);
								}

								Analytics.trackEvent("Soundboard", "Play", "Audio21056");
							}
						}
					}
				}
				break;
			case 12:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(pos);

						if (audioItem != null)
						{
							if (audioItem.isCacheable() &&
									!audioItem.getSource().isLiveStream())
							{
								boolean playWhenReady = false;

								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.getUri(), false, playWhenReady);
								}
								else
								{
									Intent intent = new Intent("net.mivorio.dev220232.app214731.AudioCache.action.DOWNLOAD");
									intent.putExtra("net.mivorio.dev220232.app214731.extra.FROM_URI", audioItem.getUri());
									intent.putExtra("net.mivorio.dev220232.app214731.extra.AUTOPLAY", playWhenReady);

									startService(intent);
								}
							}
						}
					}
				}
				break;
			case 13:
				{
					// Cancelling needs the bound cache service; unlike download and delete it has
					// no intent fallback.
					if (playlist != null &&
							audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(pos);

						if (audioItem != null)
							audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			case 14:
				{
					playTrack(pos);

					Analytics.trackEvent("Soundboard", "Play", "Audio21056");
				}
				break;
			case 15:
				{
					playTrack(pos);

					Analytics.trackEvent("Soundboard", "Play", "Audio21056");
				}
				break;
			case 16:
				if (audioService != null &&
						playlist != null)
				{
					// A row counts as playing when the service holds this playlist and the row is
					// its current index.
					boolean trackIsPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos));

					if (trackIsPlaying)
					{
						audioService.notifyPlaylistChanged();
						audioService.setAutoPlay(false);

						startService(new Intent(audioService.getPauseAction()));
					}
				}
				break;
			case 17:
				if (audioService != null &&
						playlist != null)
				{
					boolean trackIsPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos));

					if (trackIsPlaying)
					{
						audioService.notifyPlaylistChanged();
						audioService.setAutoPlay(false);

						startService(new Intent(audioService.getStopAction()));
					}
				}
				break;
			case 18:
				if (audioService != null &&
						playlist != null)
				{
					boolean listNeedsRefresh = false;
					boolean trackIsPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos));

					// For the row the service is playing, playback is rewound and its saved
					// progress reset; for any other row only the cache service's saved progress
					// goes to 0, and without that service nothing changes.
					if (trackIsPlaying)
					{
						audioService.notifyPlaylistChanged();
						audioService.setAutoPlay(false);

						audioService.resetPosition();

						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getEntry(pos), 0);

						listNeedsRefresh = true;
					}
					else
					{
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getEntry(pos), 0);

							listNeedsRefresh = true;
						}
					}

					if (listNeedsRefresh)
					{
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(pos);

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
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}

			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		Analytics.init(this);

		if (selectedIndex == -1)
			selectedIndex = ActionBarHelper.getThemeIndex(this);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			ActionBarHelper.setHomeEnabled(actionBar, false);
			ActionBarHelper.applyTheme(actionBar, selectedIndex);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null)
        	backgroundImage.setImageResource(R.drawable.audio21056_background_image);

		View background = findViewById(R.id.background_frosting);
		if (background != null)
			background.setBackgroundColor(0x7F333333);

		boolean restored = false;

		// Restores the track-info dialog state and the menu flags saved by onSaveInstanceState;
		// restored is true when a dialog was showing or a fetch was under way.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			restored = showingTrackInfo || (trackInfoItem != null);

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setStatusText(statusText);

			// StartProgressWhenActionReady brings back a spinner request made before the menu
			// existed.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// When the manager is idle this activity starts the playlist itself; otherwise the running
		// request's result arrives through the receiver registered in onStart.
		if (!Audio21056_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio21056_track_types, R.array.Audio21056_track_files);

			if (playlistExpandable)
			{
				long maxAge;

				needRefreshAction = true;
				// 86400000 ms is 24 hours; 0 is sent when a track-info dialog is being restored.
				// The receiver turns PLAYLIST_LOADED into the shown list and PLAYLIST_NOT_LOADED
				// into expandPlaylist.
				maxAge = (showingTrackInfo || restored) ? 0L : 86400000L;
				Intent intent = new Intent("net.mivorio.dev220232.app214731.Audio21056.PlaylistManager.action.LOAD", null,
						Audio21056.this, Audio21056_PlaylistManager.class);
				intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", "Audio21056_playlist.json");
				intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
	
				startService(intent);
			}
			else // Playlist is not expandable.
			{
				// A playlist that cannot be expanded is built at once from the four resource
				// arrays and shown.
				playlist = new PlaylistExpander(this)
						.setId("Audio21056/playlist_214731_220232_21056")
						.setTracks(this, R.array.Audio21056_track_files,
								R.array.Audio21056_track_titles,
								R.array.Audio21056_track_descriptions,
								R.array.Audio21056_track_types)
						.setExpandMode(ExpandMode.MANUAL)
						.setShuffleMode(getPlayOrder())
						.setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName())
						.build();

				restoreListPosition(listView);
			}
		}
		else // Playlist manager service is already running.
		{
			// A fresh start recomputes the flags; after recreation the saved values are kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio21056_track_types, R.array.Audio21056_track_files);
				needRefreshAction = playlistExpandable;
			}

			// A running expansion shows the spinner now, or once the menu is built.
			if (Audio21056_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.setup(this, (LinearLayout)findViewById(R.id.contentLayout));

		AppStartup.checkLauncherIntent(this);
	}

	/**
	 * Item ids carry the raw list position and onContextItemSelected adds listOffset back. Entries
	 * appear only for a valid playlist index; the ringtone, notification, alarm and share entries
	 * depend on their flags, and TrackContextMenu adds the rest, told whether this row is the one
	 * being played.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int position = info.position + listOffset;

		if (playlist != null
				&& playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
				menu.setHeaderTitle(item.getTitle());
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneMenuEnabled)
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			TrackContextMenu.addEntries(menu, info.position, item, isPlaylistPlaying() && playlist.isCurrentIndex(position));
		}
	}

	/**
	 * Dialog 0 comes from DialogFactory, 2 shows loaded track info in an inflated view kept in
	 * trackInfoView, and 3 is an indeterminate progress dialog shown while info loads; their
	 * contents are filled in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		AlertDialog.Builder builder;

		switch (id)
		{
		case 0:
			dialog = DialogFactory.createDialog(this);
			break;
		case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);

				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				builder = new AlertDialog.Builder(this);

				builder
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(R.string.ok, new OkDialogListener(this))
				.setOnCancelListener(new CancelDialogListener(this));

				dialog = builder.create();
			}
			break;
		case 3:
			{
				ProgressDialog progress;

				progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new ProgressCancelListener(this));
			}
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareActionEnabled)
        {
        	MenuItem shareItem = menu.findItem(R.id.share);
        	if (shareItem != null)
    		{
	        	// The share provider gets an intent built now, from the track state at menu
	        	// creation.
	        	ShareActionProvider actionProvider = (ShareActionProvider)shareItem.getActionProvider();
	        	actionProvider.setShareHistoryFileName("share_history.xml");
	        	actionProvider.setShareIntent(buildShareIntent());
            }
        }
        else
        {
        	menu.removeItem(R.id.share);
        }

        ActionBarHelper.addMenuItems(inflater, menu);

		// The refresh item is kept only when a refresh action is needed; a spinner asked for
		// earlier is shown now that the item exists.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshInProgress)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Stops playback unless the activity is being recreated for a configuration change, cancels
	 * any track-info load, and drops the background image's drawables.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (audioService != null
				&& !retainingInstance
				&& audioService.isPlaying())
		{
			startService(new Intent(audioService.getStopAction()));
		}

		if (trackInfoLoader != null)
		{
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}

		trackInfoItem = null;

		audioService = null;

		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View selectedView, int position, long id)
	{
		// Rows map to playlist indexes through listOffset; a negative result is skipped.
		int index = position + listOffset;

		if (index >= 0)
		{
			playTrack(index);

			Analytics.trackEvent("Soundboard", "Play", "Audio21056");
		}

		super.onListItemClick(listView, selectedView, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction()));
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first so that restoreListPosition, run when the
			// expanded playlist arrives, returns to it.
			saveListPosition();
			expandPlaylist();
			Analytics.trackEvent("Soundboard", "Refresh", "Audio21056");
			Analytics.trackEvent("Soundboard", "Refresh", null);
			handled = true;
			break;
		case R.id.share:
			startActivity(buildShareIntent());
			handled = true;
			break;
		// Shuffle and repeat choices count as handled only with a playlist; otherwise the item
		// falls through to ActionBarHelper and then the superclass.
		case R.id.shuffle_mode_on:
			{
				PlayOrder newOrder = PlayOrder.SHUFFLE;
				if (playlist != null)
				{
					playlist.setShuffleMode(newOrder);
					handled = true;
				}
			}
			break;
		case R.id.shuffle_mode_off:
			{
				PlayOrder newOrder = PlayOrder.SEQUENTIAL;
				if (playlist != null)
				{
					playlist.setShuffleMode(newOrder);
					handled = true;
				}
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}

		if (!handled
				&& ActionBarHelper.handleMenuItem(this, item))
			handled = true;

		if (!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	/**
	 * Saves the scroll position for restoreListPosition and clears retainingInstance so a later
	 * destroy stops playback again.
	 */
	@Override
	protected void onPause() {

		super.onPause();

		saveListPosition();

		AdManager.pause();

		AdManager.release();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		TextView textView;
		ScrollView scrollView;

		// Fills dialog 2 only while showingTrackInfo is set; the title always shows, with a
		// no-title text as fallback, and each other field shows its heading, line and text
		// together or hides all three.
		if (id == 2)
		{
			if (showingTrackInfo &&
					trackInfoView != null)
			{
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					if (trackInfoTitle != null &&
							trackInfoTitle.length() > 0)
					{
						textView.setText(trackInfoTitle);
					}
					else
					{
						textView.setText(getString(R.string.no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View horizontalLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null &&
						trackInfoArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (horizontalLine != null)
						horizontalLine.setVisibility(View.VISIBLE);

					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (horizontalLine != null)
						horizontalLine.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				horizontalLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null &&
						trackInfoAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (horizontalLine != null)
						horizontalLine.setVisibility(View.VISIBLE);

					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (horizontalLine != null)
						horizontalLine.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				horizontalLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null &&
						trackInfoYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (horizontalLine != null)
						horizontalLine.setVisibility(View.VISIBLE);

					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (horizontalLine != null)
						horizontalLine.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				horizontalLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null &&
						trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (horizontalLine != null)
						horizontalLine.setVisibility(View.VISIBLE);

					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (horizontalLine != null)
						horizontalLine.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				horizontalLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null &&
						trackInfoDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (horizontalLine != null)
						horizontalLine.setVisibility(View.VISIBLE);

					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll view is moved by a posted runnable rather than now, so it
						// acts after the new description is in the view.
						scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new ScrollToEndRunnable(this, scrollView));
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (horizontalLine != null)
						horizontalLine.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// Dialog 3 starts the loader that fits the item: a network task for live streams, an
			// asset task on a descriptor opened from the app's assets, or a remote task for other
			// URIs. The loader is kept in trackInfoLoader so onDestroy can cancel it.
			AudioItem item = trackInfoItem;

			if (item != null)
			{
				if (item.getSource().isLiveStream())
				{
					trackInfoItem = item;

					Audio21056StreamCallback callback = new Audio21056StreamCallback(this, item);
					NetTrackInfoTask task = new NetTrackInfoTask(callback);
					trackInfoLoader = task;
					task.execute(item.getUri());
				}
				else
				{
					trackInfoItem = item;

					TrackInfoResultHandler resultHandler = new TrackInfoResultHandler(this, item);

					if (item.isAsset())
					{
						AssetTrackInfoTask task = new AssetTrackInfoTask(resultHandler);
						trackInfoLoader = task;
						try
						{
							String filename = item.getUri();
							// The playlist is null while its manager still loads it; the asset is then not found.
							String baseFolder = playlist != null ? playlist.getFolder() : null;
							if (baseFolder != null &&
									!"".equals(baseFolder))
							{
								// Example: folder sounds and file a.mp3 open sounds/a.mp3; an
								// empty or null folder opens the name as is.
								filename = baseFolder + "/" + filename;
							}
							task.execute(getAssets().openFd(filename));
						}
						catch (IOException e)
						{
							// When the asset cannot be opened the pending state is cleared and the
							// error is reported through the handler, after this method returns.
							e.printStackTrace();

							trackInfoLoader = null;
							trackInfoItem = null;

							if (handler != null)
								handler.post(new ErrorPostRunnable(this, item));
						}
					}
					else
					{
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(resultHandler);
						trackInfoLoader = task;
						task.execute(item.getUri());
					}
				}
			}
			else
			{
				// With no item the failure is posted to the handler and logged to analytics.
				if (handler != null)
					handler.post(new NullItemRunnable(this));

				Analytics.trackEvent("Soundboard", "Show Track Info", "Error (AudioItem null)");
			}
		}
		else if (id == 0)
		{
			DialogFactory.prepareDialog(dialog);
		}
	}

	/**
	 * Checks the repeat submenu entry that matches the stored mode; repeat_mode_off is the
	 * default.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
        	SubMenu subMenu = item.getSubMenu();
        	if (subMenu != null)
        	{
        		int itemId = R.id.repeat_mode_off;
        		RepeatMode repeatMode = getRepeatMode();
        		switch (repeatMode)
        		{
        		case OFF:
        			itemId = R.id.repeat_mode_off;
        			break;
        		case ONE_TRACK:
        			itemId = R.id.repeat_mode_single;
        			break;
        		case ALL_TRACKS:
        			itemId = R.id.repeat_mode_all;
        			break;
        		}

        		item = subMenu.findItem(itemId);
        		if (item != null)
        			item.setChecked(true);
        	}
        }

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);

		listState = state.getParcelable("listState");
	}

	@Override
	protected void onResume() {

		super.onResume();

		// Applies the list state saved across recreation once, then drops it so later resumes keep
		// the current scroll.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		AdManager.resume(this);
	}

    /**
     * Called when the activity is recreated for a configuration change, before onDestroy; the flag
     * keeps playback running through it.
     */
    @Override
    public Object onRetainNonConfigurationInstance()
    {
    	retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save instance state, such as which list position is at.
		// Currently this info is also saved onPause.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		// These keys must match those read in onCreate and onRestoreInstanceState; the dialog's
		// scroll offset is stored only while that dialog is showing.
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo &&
				trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {

		super.onStart();

		AdManager.start();

		ActionBarHelper.updateActionBar(getSupportActionBar(), selectedIndex);
		sourceType = PodcastPreferences.getPlayerType(this);

		// Bind to the service (start if needed).
		if (!serviceConnected &&
				!connectionPending)
		{
			// Marked pending before bindService so playTrack does not bind again before the
			// connection callback arrives.
			connectionPending = true;
			Intent intent = new Intent("net.mivorio.dev220232.app214731.soundboard.action.START");
			intent.putExtra("net.mivorio.dev220232.app214731.extra.PLAYER_TYPE", 1);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Register to receive Audio Service broadcast intents.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev220232.app214731.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev220232.app214731.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev220232.app214731.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev220232.app214731.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev220232.app214731.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Audio21056$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev220232.app214731.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev220232.app214731.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new Audio21056$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev220232.app214731.Audio21056.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev220232.app214731.Audio21056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev220232.app214731.Audio21056.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev220232.app214731.Audio21056.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev220232.app214731.Audio21056.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new Audio21056$PlaylistManagerReceiver(this);
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}

		if (cacheReceiver == null)
		{
			cacheReceiver = new Audio21056$AudioCacheServiceReceiver(this);
			registerReceiver(cacheReceiver, CacheBroadcasts.filter());
		}
		// The cache service is bound on every start and unbound in every onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		Analytics.startSession(this, "Soundboard");
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves only expandable playlists, and not while the manager is already saving or
		// expanding.
		if (playlistExpandable
				&& !Audio21056_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbind from service.
		if (serviceConnected || connectionPending)
		{
			// Unbinds even when the connection is only pending, since bindService was already
			// called.
			unbindService(audioConnection);
			serviceConnected = false;
			connectionPending = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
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

		trackTitleView = null;
		seekBar = null;

		// Clears any spinner; a restart shows it again when onCreate finds an expansion running.
		hideRefreshProgress();

		AdManager.stop();

		Analytics.endSession(this);
	}

	/**
	 * Stops playback when the user leaves the screen, for example with the Home key, unless a
	 * configuration change is recreating the activity.
	 */
	@Override
	protected void onUserLeaveHint()
	{
		if (audioService != null
				&& !retainingInstance
				&& audioService.isPlaying())
		{
			startService(new Intent(audioService.getStopAction()));
		}
	}
}
