/*
 * Runs a list screen of audio tracks defined by resource arrays, where the user can play, pause,
 * step through, share, cache and set tracks as ring tones. The playlist is either built straight
 * from the arrays or, when it needs expanding, obtained from the Audio25050_PlaylistManager
 * service, whose results come back through a receiver that writes them into playlist and the
 * adapter. Playback and caching run in bound services. onStart binds both and registers four
 * receivers; onStop saves the playlist, unbinds and unregisters them. Track info is fetched by
 * background tasks started when the progress dialog is prepared, then shown in a second dialog,
 * and its fields survive recreation.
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

public class Audio25050
    extends SherlockListActivity
    implements View.OnClickListener {

    /**
     * Bundle keys for state kept across recreation. onSaveInstanceState writes them, and onCreate
     * and onRestoreInstanceState read them back.
     */
    private static final String KEY_LIST_STATE = "listState";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Key in the named preferences file shared by getRepeatMode and setRepeatMode. Repeat mode is
     * stored there, not in the per-activity preferences that hold the list position.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * The same file name is passed to the manager on load, expand and save, so all three work on
     * one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio25050_playlist.json";

    /**
     * Ids passed to showDialog and checked in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TROUBLESHOOTING = 0;

    private PlayerType sourceType = PlayerType.STREAM;
    /**
     * setRepeatMode reuses this one toast, so quick repeated taps replace the message instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    /**
     * The last status message, kept so onSaveInstanceState can carry it to the next instance.
     */
    private String statusText;
    private View trackInfoView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    /**
     * Private and never assigned, so it stays 0 and every list row position equals its playlist
     * index.
     */
    private int listOffset;

    /**
     * List state from the saved bundle. It is held from onRestoreInstanceState until onResume
     * applies it, then cleared so it is applied only once.
     */
    private Parcelable listState;

    /**
     * Each flag controls both whether its context menu entry is added and whether
     * onContextItemSelected acts on it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Keeps or removes the share action in the options menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * True when the playlist comes from the manager; onStop only saves the playlist in that case.
     */
    private boolean playlistExpandable;

    /**
     * Records a spinner request made before the options menu existed. onCreateOptionsMenu shows
     * the spinner once refreshItem is found, and the flag is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item. Only expandable playlists get one.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;

    /**
     * The item whose info is being fetched, plus the fetched fields the track info dialog shows.
     * All are saved across recreation so the dialog can be rebuilt.
     */
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and reset through
     * resetTrackInfoScrollY.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;

    /**
     * The handler is created with the activity on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Shared with the receivers, which replace it when the manager reports a loaded or expanded
     * list. For expandable playlists it stays null until that happens.
     */
    Playlist playlist;
    Audio25050CacheTask cacheSyncTask;
    ActiveLoader activeLoader;

    AudioService audioService;
    /**
     * bindRequested records that bindService was called, so onStop unbinds even while serviceBound
     * is still false.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    AudioCacheService audioCacheService;
    boolean cacheServiceBound;

    private ServiceConnection serviceConnection = new Audio25050PlaybackConnection(this);
    private ServiceConnection cacheConnection = new Audio25050CacheConnection(this);
    private Audio25050$AudioServiceReceiver audioServiceReceiver;
    private Audio25050$SetRingtoneReceiver setRingtoneReceiver;
    private Audio25050$PlaylistManagerReceiver playlistManagerReceiver;
    private Audio25050$AudioCacheServiceReceiver cacheReceiver;
    private ListenerHolder blinkHolder = new ListenerHolder(new Audio25050BlinkRunnable(this));
    /**
     * Set by onRetainNonConfigurationInstance and cleared in onPause. While it is set, onDestroy
     * and onUserLeaveHint leave playback running.
     */
    private boolean retainingInstance;
    /**
     * Stays -1 until onCreate reads the theme index from ActionBarHelper.
     */
    int themeIndex = -1;

    boolean blinkVisible = false;
    TrackInfoLoader trackInfoTask;
    SeekBar seekBar;
    TextView currentTimeView;
    Runnable positionUpdater = new Audio25050PositionRunnable(this);

    // Currently does nothing.
    static boolean updateSeekBar() {
        return false;
    }

    // Currently does nothing.
    static boolean updateCacheState() {
        return false;
    }

    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    void clearTrackInfoItem() {
        trackInfoItem = null;
    }

    void resetTrackInfoScrollY() {
        trackInfoScrollY = 0;
    }

    /**
     * Asks the task to cancel, allowing it to be interrupted, and drops the reference so the cache
     * receiver can assign a replacement. It does nothing when no task exists.
     */
    void stopCacheTask() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
    }

    /**
     * The label is looked up once and cached. If the layout has no view with that id, the text is
     * dropped without any error.
     */
    void updateCurrentTimeView(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty, and the path the service
     * gives for that uri exists on disk. With the service unbound the result is false even for a
     * cached file.
     */
    static boolean isCached(Audio25050 activity, String uri) {
        return activity.audioCacheService != null && uri != null && uri.length() > 0
                && new File(activity.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Returns the stored repeat mode, or OFF when none is stored. The playlist and service
     * fallbacks below only apply when the preferences object is null. valueOf throws for a stored
     * name that RepeatMode does not define.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        final SharedPreferences sharedPreferences = getSharedPreferences("net.mivorio.dev220232.app214731.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            String modeName = sharedPreferences.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getRepeatMode();
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Applies the mode to whichever of the service and playlist exist, then stores it so
     * getRepeatMode returns it next time. A null or empty message skips the toast; the options
     * menu entries pass null, and the repeat indicator passes a message for each step.
     */
    private void setRepeatMode(RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(newMode);
        }
        final SharedPreferences sharedPreferences = getSharedPreferences("net.mivorio.dev220232.app214731.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }

            }
        }
    }

    /**
     * Shuffle order is not stored anywhere. It is read from the playlist, else from the service,
     * else it defaults to SEQUENTIAL.
     */
    final PlayOrder getShuffleMode() {
        PlayOrder mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getShuffleMode();
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = PlayOrder.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Makes the position current in the playlist and in the service's copy, then asks the service
     * to play that index with autoplay off. If the service is not bound yet, it is also bound
     * using the same intent. Nothing is sent when the service is missing or the row has no item.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem selected = (AudioItem) getListAdapter().getItem(position);
        if (selected != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.notifyPlaylistChanged();
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction());
            intent.putExtra("net.mivorio.dev220232.app214731.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes setStatusText look it up again next time.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * False whenever the service or this screen's playlist is missing; otherwise it is
     * Playlist.isSamePlaylist against the service's list.
     */
    final boolean isPlayingPlaylist() {
        boolean playingPlaylist = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                playingPlaylist = true;
            }
        }

        return playingPlaylist;
    }

    /**
     * Stores the first visible row and its pixel offset from the top of the list. For example, row
     * 12 scrolled up by 30 pixels stores listIndex 12 and listTop -30, which restoreListPosition
     * passes to setSelectionFromTop. An empty list stores 0 as the offset.
     */
    private void saveListPosition() {
        final int index = getListView().getFirstVisiblePosition();
        final View v = getListView().getChildAt(0);
        final int top = v == null ? 0 : v.getTop();
        final SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                editor.commit();
            }
        }
    }

    /**
     * If the menu is not built yet, the request is recorded in progressPending and carried out
     * later by onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Also clears progressPending, so a later menu rebuild does not bring the spinner back.
     */
    final void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Sends the current playlist to the manager service to be written to PLAYLIST_FILENAME. The
     * write and its result broadcast happen asynchronously.
     */
    final void savePlaylist() {
        final Intent i = new Intent("net.mivorio.dev220232.app214731.Audio25050.PlaylistManager.action.SAVE", null, this, Audio25050_PlaylistManager.class);
        i.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST", playlist);
        startService(i);
    }

    /**
     * Builds the playlist header (id, modes, owner) without calling setTracks, and passes the
     * track resource arrays to the manager separately along with a request to save after
     * expanding. The spinner started here is taken down when the receiver gets PLAYLIST_EXPANDED
     * or an expand ERROR.
     */
    final void expandPlaylist() {
        final Intent i = new Intent("net.mivorio.dev220232.app214731.Audio25050.PlaylistManager.action.EXPAND", null, this, Audio25050_PlaylistManager.class);
        final PlaylistExpander expander = new PlaylistExpander(this);
        Playlist toExpand = expander.setId("Audio25050/playlist_214731_220232_25050").setExpandMode(ExpandMode.MANUAL).setShuffleMode(getShuffleMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
        if (toExpand != null) {
            i.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST", toExpand);
            i.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILES_RES_ID", R.array.Audio25050_track_files);
            i.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio25050_track_titles);
            i.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio25050_track_descriptions);
            i.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio25050_track_types);
            i.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
            i.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(i);
            showRefreshProgress();
        } else {
            // When the builder returns null, the list is still rebound to the current playlist, so
            // the screen keeps showing it.
            Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
            restoreListPosition(getListView());
        }
    }

    /**
     * Creates the adapter the first time and otherwise gives it the current playlist, then scrolls
     * to the position saveListPosition stored (0 and 0 if none was stored). onCreate calls it, and
     * so does the playlist receiver each time the playlist is replaced.
     */
    void restoreListPosition(ListView listView) {
        if (listView != null) {
            final ListAdapter adapter = getListAdapter();
            if (adapter == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio25050));
            } else {
                // This method is the only place that sets an adapter on this list, so the cast
                // holds.
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            // Now restore the scroll position.
            final SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                final int index = sharedPreferences.getInt("listIndex", 0);
                final int top = sharedPreferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // AdManager sees the back press before the activity handles it.
        AdManager.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Keeps the text so it can be saved across recreation, and shows it in the title view, which
     * is looked up lazily. playTrack clears the cached view so it is found again.
     */
    void setStatusText(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators. Play, pause and stop
     * need the bound service and do nothing without it. Previous and next go to the service only
     * while it plays this playlist; otherwise they move the playlist's own index and redraw the
     * rows.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this screen's playlist before the play intent, so the index
                    // sent refers to this list. With no playlist, index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.notifyPlaylistChanged();
                    Intent intent = new Intent(audioService.getPlayAction());
                    intent.putExtra("net.mivorio.dev220232.app214731.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev220232.app214731.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    Analytics.trackEvent("Soundboard", "Play", "Audio25050");
                    return;
                } else {
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction()));
                } else {
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction()));
                } else {
                    return;
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction()));
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction()));
                } else if (playlist != null) {
                    playlist.next(AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Switches between the two orders. Only the playlist's order is changed here.
                PlayOrder newMode = getShuffleMode() == PlayOrder.SEQUENTIAL ? PlayOrder.SHUFFLE : PlayOrder.SEQUENTIAL;
                if (playlist != null) {
                    playlist.setShuffleMode(newMode);
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                RepeatMode repeatMode = getRepeatMode();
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
     * Sends the item at position to SetRingtoneService along with the playlist folder and the ring
     * tone type. Before that it checks that external storage is mounted, the playlist exists, the
     * index is valid and the item is not a live stream; each failed check shows its own toast.
     */
    private void setRingtone(int position, int ringtoneType) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    PlayerType location = audioItem.getSource();
                    if (location.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev220232.app214731.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("net.mivorio.dev220232.app214731.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("net.mivorio.dev220232.app214731.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to the label used in error toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneLabel(int type) {
        String label = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    /**
     * The item id carries the row position and the group id carries the action; groups 1 to 4 are
     * the ones added in onCreateContextMenu. An id of -1 or an unknown group goes to the
     * superclass. A known group reports handled even when its action was skipped because of a
     * disabled flag or a missing playlist or service.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {
            // Row position plus listOffset gives the playlist index.
            index = index + listOffset;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationEnabled) {
                        setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmEnabled) {
                        setRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                    handled = true;
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                // An item with neither title nor uri gives empty text, so the
                                // share falls back to a message naming the app.
                                if (text.length() == 0) {
                                    String appName = ActionBarHelper.getTitle(this, themeIndex);
                                    text = getString(R.string.listening_to) + " " + appName;
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                    handled = true;
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.getSource().isLiveStream();
                            // The item is stored before the progress dialog opens, because
                            // onPrepareDialog reads trackInfoItem to choose and start the fetch
                            // task.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable()) {
                            if (!audioItem.getSource().isLiveStream()) {
                                if (audioCacheService != null) {
                                    // A bound service is called directly. Otherwise the request
                                    // goes as a start intent with AUTOPLAY true, the same value
                                    // passed as the last argument here.
                                    audioCacheService.download(audioItem.getUri(), false, true);
                                } else {
                                    Intent intent = new Intent("net.mivorio.dev220232.app214731.AudioCache.action.DOWNLOAD");
                                    intent.putExtra("net.mivorio.dev220232.app214731.extra.FROM_URI", audioItem.getUri());
                                    intent.putExtra("net.mivorio.dev220232.app214731.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                Analytics.trackEvent("Soundboard", "Play", "Audio25050");
                            }
                        }
                    }
                    handled = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable()) {
                            if (!audioItem.getSource().isLiveStream()) {
                                if (audioCacheService != null) {
                                    // Same as the group above, except autoplay is false on both
                                    // paths.
                                    audioCacheService.download(audioItem.getUri(), false, false);
                                } else {
                                    Intent intent = new Intent("net.mivorio.dev220232.app214731.AudioCache.action.DOWNLOAD");
                                    intent.putExtra("net.mivorio.dev220232.app214731.extra.FROM_URI", audioItem.getUri());
                                    intent.putExtra("net.mivorio.dev220232.app214731.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent path for it.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    handled = true;
                    break;
                case 14:
                    // Groups 14 and 15 both play the chosen row the same way as a tap.
                    playTrack(index);
                    Analytics.trackEvent("Soundboard", "Play", "Audio25050");
                    handled = true;
                    break;
                case 15:
                    playTrack(index);
                    Analytics.trackEvent("Soundboard", "Play", "Audio25050");
                    handled = true;
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pauses only when the service is playing this playlist and the chosen row
                        // is its current index. Other rows are ignored.
                        boolean pause = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (pause) {
                            pause = playlist.isCurrentIndex(index);
                            if (pause) {
                                audioService.notifyPlaylistChanged();
                                audioService.setAutoPlay(false);
                                Intent serviceIntent = new Intent(audioService.getPauseAction());
                                startService(serviceIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        // Same checks as the pause group, but sends the stop action.
                        boolean stop = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (stop) {
                            stop = playlist.isCurrentIndex(index);
                            if (stop) {
                                audioService.notifyPlaylistChanged();
                                audioService.setAutoPlay(false);
                                Intent serviceIntent = new Intent(audioService.getStopAction());
                                startService(serviceIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        // Resets the saved position of the row's entry. For the service's current
                        // track it also resets the live playback position. For any other row only
                        // the cache service's stored progress is set to 0, which needs the bound
                        // cache service. Rows are redrawn whenever something was reset.
                        boolean removeCacheProgress = false;
                        boolean clearProgress = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (clearProgress) {
                            clearProgress = playlist.isCurrentIndex(index);
                            if (clearProgress) {
                                audioService.notifyPlaylistChanged();
                                audioService.setAutoPlay(false);
                                audioService.resetPosition();
                                removeCacheProgress = true;
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getEntry(index), 0);
                                }
                            }
                        }
                        if (!removeCacheProgress) {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getEntry(index), 0);
                                clearProgress = true;
                            }
                        }
                        if (clearProgress) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Deleting also works without the bound cache service, through a
                                // start intent that carries the uri.
                                audioCacheService.deleteCachedFile(audioItem.getUri());
                            } else {
                                Intent intent = new Intent("net.mivorio.dev220232.app214731.AudioCache.action.DELETE");
                                intent.putExtra("net.mivorio.dev220232.app214731.extra.FROM_URI", audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        }
        if (!handled) {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves the scroll position for the next restoreListPosition and clears retainingInstance, so
     * only a retain request made after this pause keeps playback running through onDestroy.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        AdManager.pause();
        AdManager.release();
        retainingInstance = false;
    }

    /**
     * Stops playback unless a retained instance is being handed on, cancels any track info fetch,
     * and drops the references to the service and the background image.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (audioService != null) {
            if (!retainingInstance) {
                if (audioService.isPlaying()) {
                    startService(new Intent(audioService.getStopAction()));
                }
            }
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        // Clearing both drawables stops the image view from holding on to them.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving one, cancels the cache
     * task, unbinds both services and unregisters all four receivers, so that onStart can set each
     * of them up again. Views cached from the layout are dropped and the refresh spinner is
     * hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio25050_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested is checked as well, so a bind that has not completed yet is still
        // released.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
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
     * When the user leaves the screen, for example with the home key, playback stops unless an
     * instance is being retained.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null) {
            if (!retainingInstance) {
                if (audioService.isPlaying()) {
                    startService(new Intent(audioService.getStopAction()));
                }
            }
        }
    }

    /**
     * Sets up the theme, list and background, restores saved track info and flags, then gets the
     * playlist in one of three ways. An expandable list is requested from the manager and arrives
     * through the playlist receiver. A plain list is built directly from the resource arrays. If
     * the manager is already loading, no new request is sent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        Analytics.init(this);

        if (themeIndex == -1) {
            themeIndex = ActionBarHelper.getThemeIndex(this);
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setHomeEnabled(actionBar, false);
            ActionBarHelper.applyTheme(actionBar, themeIndex);
        }

        final ListView listView = getListView();
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            backgroundImage.setImageResource(R.drawable.audio25050_background_image);
        }
        final View backgroundTint = findViewById(R.id.background_frosting);
        if (backgroundTint != null) {
            backgroundTint.setBackgroundColor(0x7F333333);
        }

        // Set when the previous instance was showing or fetching track info, which forces a maxAge
        // of 0 below.
        boolean gettingTrackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            trackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            gettingTrackInfoPending = showingTrackInfo || trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }
            // Restored flags take effect when the menu is built: progressPending shows the spinner
            // and needRefreshAction keeps the refresh item.
            progressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // While the manager is already loading for this screen, no second load is sent, and its
        // result is left to the playlist receiver.
        if (!Audio25050_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio25050_track_types, R.array.Audio25050_track_files);
            if (playlistExpandable) {
                // Expandable lists get a refresh item in the options menu, and that item calls
                // expandPlaylist.
                needRefreshAction = true;

                // Tell PlaylistManager to start the loading/expanding.
                // A cached playlist up to a day old is accepted unless track info is pending.
                long maxAge = (showingTrackInfo || gettingTrackInfoPending) ? 0 : 86400000L;
                final Intent i = new Intent("net.mivorio.dev220232.app214731.Audio25050.PlaylistManager.action.LOAD", null, this, Audio25050_PlaylistManager.class);
                i.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                i.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(i);
            } else {
                final PlaylistExpander expander = new PlaylistExpander(this);
                // Here the builder gets the tracks directly, so the playlist can be used at once
                // and the adapter is bound right away.
                playlist = expander.setId("Audio25050/playlist_214731_220232_25050").setTracks(this, R.array.Audio25050_track_files, R.array.Audio25050_track_titles, R.array.Audio25050_track_descriptions, R.array.Audio25050_track_types).setExpandMode(ExpandMode.MANUAL).setShuffleMode(getShuffleMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
                restoreListPosition(listView);
            }
        } else {
            if (savedInstanceState == null) {
                // Loading is already under way; work out the expandable state afresh.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio25050_track_types, R.array.Audio25050_track_files);
            }
            // If expansion is running, the spinner is shown again; with no menu yet this only sets
            // progressPending.
            if (Audio25050_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // While this screen is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setup(this, (LinearLayout) findViewById(R.id.contentLayout));
        AppStartup.checkLauncherIntent(this);
    }

    /**
     * Builds the long-press menu only for rows that map to a valid playlist index. Entries use the
     * group id for the action and the row position as the item id, and onContextItemSelected adds
     * listOffset again. The last argument passed to TrackContextMenu says whether this row is the
     * service's current track.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // info.position is the list row; adding listOffset turns it into the playlist index
        // checked below.
        final int index = info.position + listOffset;
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem audioItem = playlist.getItem(index);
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
                TrackContextMenu.addEntries(menu, info.position, audioItem, isPlayingPlaylist() && playlist.isCurrentIndex(index));
            }
        }
    }

    /**
     * Each dialog is created once per id, and the content for each showing is filled in by
     * onPrepareDialog. The inflated track info view is kept in trackInfoView so onPrepareDialog
     * and onSaveInstanceState can find its fields.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TROUBLESHOOTING:
                dialog = DialogFactory.createDialog(this);
                break;
            case DIALOG_TRACK_INFO:
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(R.string.ok, new Audio25050DismissListener(this)).setOnCancelListener(new Audio25050CancelListener(this)).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new Audio25050TaskCancelListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the track info dialog, each field's heading, line and text are shown only when the field
     * is non-empty and hidden otherwise; an empty title is replaced by a placeholder. For the
     * progress dialog, it starts the fetch task that matches the item: a network lookup for live
     * streams, an asset read for assets, and a remote read for everything else.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Audio25050ScrollRunnable(this, scrollView));
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                PlayerType location = audioItem.getSource();
                if (location.isLiveStream()) {
                    trackInfoItem = audioItem;
                    Audio25050StreamListener callback = new Audio25050StreamListener(this, audioItem);
                    NetTrackInfoTask asyncTask = new NetTrackInfoTask(callback);
                    trackInfoTask = asyncTask;
                    asyncTask.execute(audioItem.getUri());
                } else {
                    // Files: read the tags from the asset or from the remote file
                    trackInfoItem = audioItem;
                    Audio25050MetadataListener callback = new Audio25050MetadataListener(this, audioItem);
                    final boolean localItem = audioItem.isAsset();
                    if (localItem) {
                        // asset
                        AssetTrackInfoTask asyncTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = asyncTask;
                        try {
                            String assetPath = audioItem.getUri();
                            // The playlist is null while its manager still loads it; the asset is then not found.
                            final String audioFolder = playlist != null ? playlist.getFolder() : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                // Asset names are prefixed with the playlist folder; for example,
                                // folder sounds and uri a.mp3 give sounds/a.mp3.
                                assetPath = audioFolder + "/" + assetPath;
                            }
                            // openFd throws IOException for a missing asset and also for one
                            // stored compressed.
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            asyncTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio25050AssetErrorRunnable(this, audioItem));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask asyncTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = asyncTask;
                        asyncTask.execute(audioItem.getUri());
                    }
                }
            } else {
                // With no item to fetch, the error runnable is posted so it runs after this
                // preparation returns.
                if (handler != null) {
                    handler.post(new Audio25050ErrorRunnable(this));
                }
                Analytics.trackEvent("Soundboard", "Show Track Info", "Error (AudioItem null)");
            }
        } else if (id == DIALOG_TROUBLESHOOTING) {
            DialogFactory.prepareDialog(dialog);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // A tap plays the row's track. With listOffset at 0, position 5 plays playlist index 5,
        // and a negative result is ignored.
        int listPosition = position + listOffset;
        if (listPosition >= 0) {
            playTrack(listPosition);
            Analytics.trackEvent("Soundboard", "Play", "Audio25050");
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // The state is only stored here; onResume, which runs after this, applies it to the list.
        listState = state.getParcelable(KEY_LIST_STATE);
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the list state, the track info item and fields, the dialog's scroll offset, and
        // the refresh and playlist flags that onCreate reads back.
        super.onSaveInstanceState(outState);
        final ListView listView = getListView();
        listState = listView.onSaveInstanceState();
        outState.putParcelable(KEY_LIST_STATE, listState);
        // Only saved while set, so onCreate reads null and treats no fetch as pending.
        if (trackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Save current scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The live scroll offset is read so the dialog reopens at the same place. When the
                // dialog is not showing, nothing is written and onCreate reads 0.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS, progressPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        // Binds the playback service through the soundboard start action unless a bind is already
        // done or pending, registers the four receivers that are not registered yet, and binds the
        // cache service. onStop undoes each of these steps.
        super.onStart();
        AdManager.start();
        ActionBarHelper.updateActionBar(getSupportActionBar(), themeIndex);
        sourceType = PodcastPreferences.getPlayerType(this);
        // Skipped when a bind is done or still pending; onStop releases either case.
        if (!(serviceBound || bindRequested)) {
            bindRequested = true;
            final Intent intent = new Intent("net.mivorio.dev220232.app214731.soundboard.action.START");
            intent.putExtra("net.mivorio.dev220232.app214731.extra.PLAYER_TYPE", 1);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev220232.app214731.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev220232.app214731.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev220232.app214731.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev220232.app214731.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev220232.app214731.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio25050$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev220232.app214731.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev220232.app214731.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio25050$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev220232.app214731.Audio25050.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev220232.app214731.Audio25050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev220232.app214731.Audio25050.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev220232.app214731.Audio25050.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev220232.app214731.Audio25050.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio25050$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            cacheReceiver = new Audio25050$AudioCacheServiceReceiver(this);
            // The cache receiver's filter comes from CacheBroadcasts instead of being built here.
            registerReceiver(cacheReceiver, CacheBroadcasts.filter());
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        Analytics.startSession(this, "Soundboard");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
                shareActionProvider.setShareHistoryFileName("share_history.xml");
                // The share action's intent is set only here, so it reflects the track that was
                // current when the menu was built.
                Intent intent = buildShareIntent();
                shareActionProvider.setShareIntent(intent);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        ActionBarHelper.addMenuItems(inflater, menu);

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            // Without a refresh action the item is removed and refreshItem cleared, so
            // showRefreshProgress only records progressPending.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }


        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Builds the listening_to text followed by the title, with any available album, artist and
     * year in parentheses. For example, title T with no album, artist A and year Y gives
     * "listening_to T (A, Y)". When shareIncludesUri is true, the uri follows after a space. A
     * null item, or one with neither title nor uri, gives an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            final String listeningTo = getString(R.string.listening_to);
            final String title = audioItem.getTitle();
            if (title != null && title.length() > 0) {
                text = listeningTo + " " + title;
                final String album = audioItem.getAlbum();
                final String artist = audioItem.getArtist();
                final String year = audioItem.getYear();
                final boolean doAlbum = (album != null && album.length() > 0) ? true : false;
                final boolean doArtist = (artist != null && artist.length() > 0) ? true : false;
                final boolean doYear = (year != null && year.length() > 0) ? true : false;
                if (doAlbum || doArtist || doYear) {
                    text = text + " (";
                    if (doAlbum) {
                        text = text + album;
                        if (doArtist) {
                            text = text + ", " + artist;
                        }
                        if (doYear) {
                            text = text + ", " + year;
                        }
                    } else if (doArtist) {
                        text = text + artist;
                        if (doYear) {
                            text = text + ", " + year;
                        }
                    } else if (doYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                if (audioItem.shareIncludesUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.getUri();
                }
            } else {
                // No title: fall back to the item's address
                final String url = audioItem.getUri();
                if (url != null && url.length() > 0) {
                    text = listeningTo + " " + audioItem.getUri();
                }
            }
        }

        return text;
    }

    /**
     * Prefers the service's current track and skips a title equal to the no_track string, so the
     * text can be the uri alone when the item allows it. Without a current track in the service,
     * the playlist's current item is used. If both give nothing, the text falls back to a message
     * naming the app.
     */
    private Intent buildShareIntent() {
        String text = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
            String title = audioService.getNowPlayingTitle();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to) + " " + title;
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
                if (audioItem.shareIncludesUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.getUri();
                }
            }
        } else if (playlist != null) {
            if (playlist.getCurrentIndex() != -1) {
                text = buildNowPlayingText(playlist.getCurrentItem());
            }
        }
        if (text.length() == 0) {
            String appName = ActionBarHelper.getTitle(this, themeIndex);
            text = getString(R.string.listening_to) + " " + appName;
        }
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        return shareIntent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        int itemId = menuItem.getItemId();
        if (itemId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction()));
            }
            handled = true;
        } else if (itemId == R.id.refresh) {
            saveListPosition();
            // The scroll position is saved first so the list returns to it once the receiver
            // installs the expanded playlist.
            expandPlaylist();
            Analytics.trackEvent("Soundboard", "Refresh", "Audio25050");
            Analytics.trackEvent("Soundboard", "Refresh", null);
            handled = true;
        } else if (itemId == R.id.share) {
            Intent intent = buildShareIntent();
            startActivity(intent);
            handled = true;
        } else if (itemId == R.id.shuffle_mode_on) {
            PlayOrder shuffleMode = PlayOrder.SHUFFLE;
            if (playlist != null) {
                playlist.setShuffleMode(shuffleMode);
                handled = true;
            }
        } else if (itemId == R.id.shuffle_mode_off) {
            PlayOrder shuffleMode = PlayOrder.SEQUENTIAL;
            if (playlist != null) {
                playlist.setShuffleMode(shuffleMode);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
            handled = true;
        }
        if (!handled) {
            if (!ActionBarHelper.handleMenuItem(this, menuItem)) {
                return super.onOptionsItemSelected(menuItem);
            }
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int itemId = R.id.repeat_mode_off;
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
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
                MenuItem menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change, which keeps
        // onDestroy from stopping playback.
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

}
