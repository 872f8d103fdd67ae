/*
 * Runs a list screen of audio tracks that can be played, shared, set as a ringtone, alarm or
 * notification sound, downloaded to a cache, and inspected in a track-info dialog. The playlist is
 * either built directly from resource arrays or, when expandable, loaded or expanded by
 * Audio25051_PlaylistManager and delivered by broadcast to the receiver classes. Those receivers
 * reach back into this activity's package-private fields and static helpers. onStart binds the
 * playback and cache services and registers four receivers, and onStop saves the playlist, unbinds
 * the services and unregisters the receivers. Repeat mode is persisted in shared preferences,
 * while list scroll position, track-info text and refresh state survive through preferences and
 * the saved-instance bundle.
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

/**
 * A list position from the adapter plus listOffset gives a playlist index; listOffset starts at 0,
 * so by default the two coincide. Package-private fields such as playlist, audioService, seekBar
 * and cacheSyncTask are used directly by the receiver classes.
 */
public class Audio25051 extends SherlockListActivity implements View.OnClickListener {
    // Resources
    private static final int THEME_INDEX = -1;
    // Dialogs
    private static final int DIALOG_TROUBLESHOOTING = 0;
    /**
     * These are managed-dialog ids. DIALOG_GETTING_TRACK_INFO shows a spinner while
     * onPrepareDialog starts a loader for pendingTrackItem, and DIALOG_TRACK_INFO displays the
     * trackInfo strings.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    // Saved pref constants
    static final String SHARED_PREF_NAME = "net.mivorio.dev220232.app214731.SoundBoardActivity";
    /**
     * This key in the SHARED_PREF_NAME preferences holds RepeatMode.name(). setRepeatMode writes
     * it, and getRepeatMode reads it with OFF as the default.
     */
    static final String SHARED_PREF_KEY_REPEAT = "REPEAT_MODE";
    // Other variables
    int themeIndex = THEME_INDEX;
    /**
     * Bound in onStart, bound again in playTrack when the service isn't bound, and unbound in
     * onStop.
     */
    private ServiceConnection playbackConnection = new PlaybackConnection(this);
    private Toast statusToast = null;
    /**
     * serviceBinding is raised before bindService so that a second onStart doesn't bind again
     * while a bind is pending. onStop unbinds when either flag is set and then clears both.
     */
    boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Null until the playback connection supplies it, and null again after onDestroy; the uses in
     * this class check for null first.
     */
    AudioService audioService;
    /**
     * Null while the playlist manager is still loading. The whole object is replaced when a
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast brings a playlist.
     */
    Playlist playlist;
    // Views
    private ImageView backgroundImage;
    /**
     * These flags gate both adding the ringtone, notification, alarm and share entries in
     * onCreateContextMenu and acting on those entries in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    boolean blinkVisible = false;
    private int listOffset;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private boolean shareActionEnabled = true;
    /**
     * refreshMenuItem exists only while the options menu keeps a refresh item, which
     * needRefreshAction decides. refreshInProgress records a request to show the spinner made
     * before that item existed, so onCreateOptionsMenu can start the spinner later. It is saved in
     * the bundle as StartProgressWhenActionReady.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    private boolean refreshInProgress;
    /**
     * Created together with the activity, so it posts to the main thread's looper. It is used to
     * post the track-info fallback and the error toast.
     */
    private final Handler handler = new Handler();
    /**
     * True when Playlist.isExpandable accepts the resource arrays. It decides whether the playlist
     * goes through the manager's LOAD and EXPAND actions or is built directly, and whether onStop
     * saves it.
     */
    private boolean playlistExpandable;
    /**
     * A cached lookup of the title view. playTrack and onStop clear it, so the next setStatusText
     * finds the view again.
     */
    private TextView trackTitleView;
    private Audio25051$AudioServiceReceiver audioReceiver;
    private Audio25051$SetRingtoneReceiver setRingtoneReceiver;
    private Audio25051$PlaylistManagerReceiver playlistManagerReceiver;
    private Audio25051$AudioCacheServiceReceiver cacheReceiver;
    /**
     * List scroll state taken from onRestoreInstanceState, applied once in onResume and then
     * dropped.
     */
    private Parcelable savedListState;
    /**
     * Set by onRetainNonConfigurationInstance, which runs before onDestroy during a configuration
     * change, and cleared in onPause. onDestroy and onUserLeaveHint stop playback only while it is
     * false.
     */
    private boolean retainingInstance;
    /**
     * The last status message, kept so that onSaveInstanceState can store it and onCreate can put
     * it back.
     */
    private String statusText;
    // Runnables
    Runnable postRunnable = new ProgressUpdateTask(this);
    // Track info dialog state
    private View trackInfoView;
    /**
     * The item whose info the loading dialog is fetching. It is set before showDialog, saved as
     * GettingTrackInfo, and cleared on an asset failure, in onDestroy and by
     * clearPendingTrackItem.
     */
    AudioItem pendingTrackItem;
    boolean showingTrackInfo;
    /**
     * The vertical scroll of the track-info ScrollView, measured in onSaveInstanceState only while
     * that dialog is showing.
     */
    int trackInfoScrollY;
    /**
     * The texts shown by DIALOG_TRACK_INFO. A null or empty value hides that field's heading,
     * divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds the running info loader so that onDestroy can cancel it.
     */
    TrackInfoLoader trackInfoLoader;
    CacheRefreshTask2 cacheSyncTask;

    /**
     * Found on first use by setTimeCurrentText and kept afterwards.
     */
    TextView timeCurrentView;
    /**
     * Cleared in onStop. While it is null, POSITION_CHANGED broadcasts skip the seek bar update.
     */
    SeekBar seekBar;

    /**
     * Reads the persisted repeat mode, defaulting to OFF when nothing was stored. The playlist and
     * then the service are consulted only if no preferences object comes back, and the final OFF
     * covers having neither.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            // RepeatMode.valueOf throws IllegalArgumentException for a stored string that isn't a
            // constant name. For example, a stored ONE_TRACK gives ONE_TRACK, and no stored value
            // gives OFF.
            repeatMode = RepeatMode.valueOf(prefs.getString(SHARED_PREF_KEY_REPEAT, RepeatMode.OFF.name()));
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

    /**
     * Unlike repeat mode, shuffle isn't persisted. The playlist's mode wins, then the service's,
     * with SEQUENTIAL when neither exists. Callers that swap the playlist must read this before
     * the swap.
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

    @Override
    public void onBackPressed() {
        AdManager.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Handles the player control buttons by view id. Play, pause and stop do nothing until the
     * playback service is bound.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed to the service first so that TRACK_INDEX refers to
                    // it. With no playlist, the index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.notifyPlaylistChanged();
                    Intent i = new Intent(audioService.getPlayAction());
                    i.putExtra("net.mivorio.dev220232.app214731.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("net.mivorio.dev220232.app214731.extra.PLAYER_TYPE", 1);
                    startService(i);
                    Analytics.trackEvent("Soundboard", "Play", "Audio25051");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction()));
                }
            } else if (id == R.id.prev) {
                // When the service holds another playlist or none, the button only moves this
                // playlist's selection and redraws the list, without starting playback.
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction()));
                } else if (playlist != null) {
                    // Not playing this playlist: just move the selection to the previous item.
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    android.widget.Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction()));
                } else if (playlist != null) {
                    // Not playing this playlist: just move the selection to the next item.
                    playlist.next(AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    android.widget.Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL. Only the playlist
                // changes, not the service or the preferences, and without a playlist the click
                // has no effect.
                PlayOrder mode = getShuffleMode();
                PlayOrder newMode;
                if (mode == PlayOrder.SEQUENTIAL) {
                    newMode = PlayOrder.SHUFFLE;
                } else {
                    newMode = PlayOrder.SEQUENTIAL;
                }
                if (playlist != null) {
                    playlist.setShuffleMode(newMode);
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a short toast for
                // each step.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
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
     * The item id carries the list position and the group id carries the action, as set in
     * onCreateContextMenu; adding listOffset turns the position into a playlist index. An id of -1
     * or an unknown group goes to the base class, and every other case returns true.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = true;
        int position = item.getItemId();
        if (position != -1) {
            int index = position + listOffset;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        setAsSound(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        String trackName = null;
                        String listeningTo = null;
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                trackName = buildNowPlayingText(audioItem);
                                // An empty text means the item had neither a title nor a URI. The
                                // share then falls back to the listening-to label plus the action
                                // bar title.
                                if (trackName.length() == 0) {
                                    trackName = ActionBarHelper.getTitle(this, themeIndex);
                                    listeningTo = getString(R.string.listening_to);
                                    trackName = listeningTo + " " + trackName;
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackName);
                            } else {
                                String toastText = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String toastText = getString(R.string.error_no_attached_playlist);
                            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.getSource().isLiveStream();
                            // Stored before showDialog because onPrepareDialog for
                            // DIALOG_GETTING_TRACK_INFO reads it to choose and start a loader.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only cacheable, non-live items are downloaded. A bound cache service is
                        // called directly; otherwise a DOWNLOAD intent carrying the URI and
                        // AUTOPLAY true goes to the service, the same true passed as the last
                        // download argument. Group 12 differs only in passing false in both
                        // places.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getSource().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(), false, true);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev220232.app214731.AudioCache.action.DOWNLOAD");
                                intent.putExtra("net.mivorio.dev220232.app214731.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("net.mivorio.dev220232.app214731.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            Analytics.trackEvent("Soundboard", "Play", "Audio25051");
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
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
                    // Cancelling needs a bound cache service; this action has no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                case 14:
                    playTrack(index);
                    Analytics.trackEvent("Soundboard", "Play", "Audio25051");
                    break;
                case 15:
                    playTrack(index);
                    Analytics.trackEvent("Soundboard", "Play", "Audio25051");
                    break;
                case 16:
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current track. Auto-play is switched off before the action is
                    // sent.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.notifyPlaylistChanged();
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.notifyPlaylistChanged();
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction()));
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean needUpdate = false;
                        // For the current track, both the service position and the cached progress
                        // are reset. For any other track only the cache progress can be reset,
                        // which needs the cache service. The list is redrawn only when one of
                        // these resets ran.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.notifyPlaylistChanged();
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getEntry(index), 0);
                            }
                            needUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getEntry(index), 0);
                            needUpdate = true;
                        }
                        if (needUpdate) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Deletes the cached file directly when the cache service is
                                // bound, or otherwise asks the service to do it through a DELETE
                                // intent.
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
                    result = super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Inflates the layout, applies the theme and restores dialog and refresh state from the
     * bundle. It then gets a playlist in one of three ways: asking the manager to load a saved
     * one, building it from resource arrays, or, when the manager is already loading, waiting for
     * its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        Analytics.init(this);
        // Look up the theme index if none was set.
        if (themeIndex == THEME_INDEX) {
            themeIndex = ActionBarHelper.getThemeIndex(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setHomeEnabled(actionBar, false);
            ActionBarHelper.applyTheme(actionBar, themeIndex);
        }
        ListView listView = getListView();
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            backgroundImage.setImageResource(R.drawable.audio25051_background_image);
        }
        View frostingLayout = findViewById(R.id.background_frosting);
        if (frostingLayout != null) {
            frostingLayout.setBackgroundColor(0x7F333333);
        }
        boolean isReOrientation = false;
        // Restore state here
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a track-info dialog or a pending lookup was saved, meaning the activity is
            // being recreated in the middle of a dialog.
            isReOrientation = showingTrackInfo || pendingTrackItem != null;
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
            // A refresh spinner that was pending or running restarts once the options menu creates
            // the refresh item.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // When the manager isn't loading, an expandable playlist is loaded through the manager and
        // any other playlist is built here right away.
        if (!Audio25051_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio25051_track_types,
                    R.array.Audio25051_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a saved playlist up to one day old, unless track info is being restored.
                long maxAge = !showingTrackInfo && !isReOrientation ? 86400000L : 0L;
                // The reply is handled by the playlist manager receiver registered in onStart,
                // where PLAYLIST_NOT_LOADED leads to expandPlaylist.
                Intent intent = new Intent("net.mivorio.dev220232.app214731.Audio25051.PlaylistManager.action.LOAD",
                        null, this, Audio25051_PlaylistManager.class);
                intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", "Audio25051_playlist.json");
                intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
                // Built synchronously from the four resource arrays, with the current shuffle and
                // repeat modes and this class's name as owner.
                playlist = new PlaylistExpander(this).setId("Audio25051/playlist_214731_220232_25051").setTracks(this
                        , R.array.Audio25051_track_files
                        , R.array.Audio25051_track_titles
                        , R.array.Audio25051_track_descriptions
                        , R.array.Audio25051_track_types
                )
                        .setExpandMode(ExpandMode.MANUAL)
                        .setShuffleMode(getShuffleMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(getClass().getName())
                        .build();
                // This call also creates the list adapter for the new playlist, so the list has
                // rows to show.
                restoreListPosition(listView);
            }
        } else {
            // The manager is busy, so the playlist stays null until its broadcast arrives. On a
            // fresh start both flags are recomputed; after recreation the bundle has already
            // restored them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio25051_track_types,
                        R.array.Audio25051_track_files);
            }
            // An expansion still running from before the recreation shows the spinner again.
            if (Audio25051_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        }
        // make sure MEDIA STREAM is assigned to media volume keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setup(this, (LinearLayout) findViewById(R.id.contentLayout));
        AppStartup.checkLauncherIntent(this);
    }

    /**
     * Builds the menu only for a valid playlist index. Each entry's item id is the raw list
     * position, not the index, because onContextItemSelected adds listOffset itself; passing the
     * index would add the offset twice.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = adapterMenuInfo.position + listOffset;
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled)
                menu.add(1, adapterMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, adapterMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, adapterMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, adapterMenuInfo.position, 0, R.string.audio_context_menu_share);
            // The last argument tells TrackContextMenu whether this row is the service's current
            // track of this playlist.
            TrackContextMenu.addEntries(menu, adapterMenuInfo.position, audioItem, isServicePlayingPlaylist() && playlist.isCurrentIndex(index));
        }
    }

    /**
     * Creates each managed dialog once, while onPrepareDialog fills or starts it each time it is
     * shown. trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach its
     * child views.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == DIALOG_TRACK_INFO) {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.ok, new DismissClickListener(this))
                    .setOnCancelListener(new DismissCancelListener(this));
            dialog = builder.create();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new CancelLoadListener(this));
        } else if (id == DIALOG_TROUBLESHOOTING) {
            dialog = DialogFactory.createDialog(this);
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The share provider gets an intent built now, so it reflects the track at the time the menu
     * is created. The refresh item is kept only when needRefreshAction is set, and a spinner
     * requested earlier starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
                shareProvider.setShareHistoryFileName("share_history.xml");
                shareProvider.setShareIntent(buildShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }
        ActionBarHelper.addMenuItems(inflater, menu);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Stops playback when the activity is really going away rather than being recreated. It then
     * cancels any info loader and drops the service and background image references.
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
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (backgroundImage != null) {
            // Clearing both drawables lets go of the background image before the reference is
            // dropped.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Tapping a row plays it; a negative index is ignored.
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        int index = position + listOffset;
        if (index >= 0) {
            playTrack(index);
            Analytics.trackEvent("Soundboard", "Play", "Audio25051");
        }
        super.onListItemClick(listView, view, position, id);
    }

    /**
     * App-specific items are tried first, then ActionBarHelper, then the base class. The shuffle
     * and repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction()));
                result = true;
                break;
            case R.id.refresh:
                // Save the current position before refreshing.
                saveListPosition();
                expandPlaylist();
                Analytics.trackEvent("Soundboard", "Refresh", "Audio25051");
                Analytics.trackEvent("Soundboard", "Refresh", null);
                result = true;
                break;
            case R.id.share:
                startActivity(buildShareIntent());
                result = true;
                break;
            case R.id.shuffle_mode_on:
                PlayOrder newMode = PlayOrder.SHUFFLE;
                if (playlist != null) {
                    playlist.setShuffleMode(newMode);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_off:
                newMode = PlayOrder.SEQUENTIAL;
                if (playlist != null) {
                    playlist.setShuffleMode(newMode);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            // This item doesn't jump to a track; it only shows a toast.
            case R.id.goto_current_track:
                String text = getString(R.string.no_current_track_available);
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                result = true;
                break;
        }
        // If the app-specific menu didn't handle it, try the generic handler.
        if (!result) {
            result = ActionBarHelper.handleMenuItem(this, item);
        }
        // Otherwise give the base class a chance.
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Saves the scroll position for the next restoreListPosition. It also clears
     * retainingInstance, so a later destroy that isn't a configuration change stops playback.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        AdManager.release();
        AdManager.pause();
        retainingInstance = false;
    }

    /**
     * For DIALOG_TRACK_INFO, each optional field's heading, divider and text are shown only when
     * the string is non-empty, and the title shows no_title when empty. For
     * DIALOG_GETTING_TRACK_INFO, it picks and starts the loader for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text.setText(trackInfoTitle);
                        } else {
                            text.setText(getString(R.string.no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // Scroll to position if needed
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted to run on a later turn of the main thread, after the
                                // views just made visible have been laid out.
                                scrollView.post(new ScrollToPositionTask(this, scrollView));
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            // Live streams go to NetTrackInfoTask, assets to AssetTrackInfoTask and other URIs to
            // RemoteTrackInfoTask. Each task is stored in trackInfoLoader so that onDestroy can
            // cancel it.
            AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.getSource().isLiveStream()) {
                    pendingTrackItem = audioItem;
                    Audio25051StreamListener listener = new Audio25051StreamListener(this, audioItem);
                    NetTrackInfoTask task = new NetTrackInfoTask(listener);
                    trackInfoLoader = task;
                    task.execute(audioItem.getUri());
                } else {
                    pendingTrackItem = audioItem;
                    TrackInfoLoadedListener listener = new TrackInfoLoadedListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoLoader = task;
                        try {
                            String assetName = audioItem.getUri();
                            // The playlist is null while its manager still loads it; the asset is then not found.
                            String folder = playlist != null ? playlist.getFolder() : null;
                            // A non-empty folder prefixes the asset name. For example, folder
                            // sounds with URI a.mp3 opens sounds/a.mp3, while a null or empty
                            // folder opens a.mp3.
                            if (folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            task.execute(afd);
                        } catch (IOException e) {
                            // The asset couldn't be opened, so the lookup state is cleared and a
                            // fallback task is posted instead of starting a loader.
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallbackTask(this, audioItem));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoLoader = task;
                        task.execute(audioItem.getUri());
                    }
                }
            } else {
                // There is no pending item, so an error toast is posted and the failure is logged
                // to analytics.
                if (handler != null) {
                    handler.post(new TrackInfoErrorToast(this));
                }
                Analytics.trackEvent("Soundboard", "Show Track Info", "Error (AudioItem null)");
            }

        } else if (dialogId == DIALOG_TROUBLESHOOTING) {
            DialogFactory.prepareDialog(dialog);
        }
    }

    /**
     * Checks the repeat submenu entry that matches the stored mode; OFF keeps the default
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int checkedRepeatMode = R.id.repeat_mode_off;
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatModeMenu = repeatItem.getSubMenu();
            if (repeatModeMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        checkedRepeatMode = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedRepeatMode = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = repeatModeMenu.findItem(checkedRepeatMode);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only keeps the list state here; onResume applies it once the list has been set up.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.savedListState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (savedListState != null) {
            getListView().onRestoreInstanceState(savedListState);
            savedListState = null;
        }
        AdManager.resume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks a configuration change so that onDestroy and onUserLeaveHint don't stop playback.
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves under the same keys that onCreate reads. TrackInfoScrollY is written only while the
     * track-info dialog is showing, so otherwise onCreate reads 0. The list state is kept in the
     * field as well as the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        this.savedListState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", savedListState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service once, guarded by serviceBound and serviceBinding, and registers
     * each receiver only if it isn't already registered. The cache service is bound on every
     * start, and onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();
        AdManager.start();
        ActionBar actionBar = getSupportActionBar();
        ActionBarHelper.updateActionBar(actionBar, themeIndex);
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent i = new Intent("net.mivorio.dev220232.app214731.soundboard.action.START");
            i.putExtra("net.mivorio.dev220232.app214731.extra.PLAYER_TYPE", 1);
            bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev220232.app214731.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev220232.app214731.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev220232.app214731.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev220232.app214731.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev220232.app214731.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Audio25051$AudioServiceReceiver(this);
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev220232.app214731.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev220232.app214731.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio25051$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev220232.app214731.Audio25051.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev220232.app214731.Audio25051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev220232.app214731.Audio25051.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev220232.app214731.Audio25051.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev220232.app214731.Audio25051.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio25051$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            cacheReceiver = new Audio25051$AudioCacheServiceReceiver(this);
            registerReceiver(cacheReceiver, CacheBroadcasts.filter());
        }
        // Bound unconditionally, matching the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        Analytics.startSession(this, "Soundboard");
    }

    /**
     * Saves an expandable playlist unless the manager is already saving it, then stops the cache
     * sync. It unbinds and unregisters everything onStart set up and drops cached views so they
     * are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio25051_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            // Only unbind; the service itself is not stopped here.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        // This also clears refreshInProgress, so a pending spinner request doesn't outlive the
        // stop.
        hideRefreshIndicator();
        AdManager.stop();
        Analytics.endSession(this);
    }

    /**
     * Stops playback when the user chooses to leave, for example with Home, unless the activity is
     * being recreated.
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
     * Builds the listening-to text: the label and title, then album, artist and year in brackets
     * joined by commas with empty parts skipped, then the URI if the item asks for it. For
     * example, title Song, album A, no artist and year 1999 give the label followed by Song (A,
     * 1999). Without a title the text is the label plus the URI, or empty when the URI is empty
     * too; a null item also gives empty text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String listeningToLabel = getString(R.string.listening_to);
            String title = item.getTitle();
            if (title != null && title.length() > 0) {
                listeningTo = listeningToLabel + " " + title;
                String albumName = item.getAlbum();
                String leadArtist = item.getArtist();
                String year = item.getYear();
                boolean haveAlbum = albumName != null && albumName.length() > 0;
                boolean haveLeadArtist = leadArtist != null && leadArtist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveLeadArtist || haveYear) {
                    listeningTo += " (";
                    if (haveAlbum) {
                        listeningTo += albumName;
                        if (haveLeadArtist) {
                            listeningTo += ", " + leadArtist;
                        }
                        if (haveYear) {
                            listeningTo += ", " + year;
                        }
                    } else {
                        if (haveLeadArtist) {
                            listeningTo += leadArtist;
                            if (haveYear) {
                                listeningTo += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                listeningTo += year;
                            }
                        }
                    }
                    listeningTo += ")";
                }
                if (item.shareIncludesUri()) {
                    String uri = item.getUri();
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += uri;
                }
            } else {
                String uri = item.getUri();
                if (uri != null && uri.length() > 0) {
                    listeningTo = listeningToLabel + " " + item.getUri();
                }
            }
        }
        return listeningTo;
    }

    /**
     * Prefers the service's now-playing title, ignoring the no_track placeholder, plus the current
     * item's URI when that item shares it. Otherwise it uses the playlist's current item through
     * buildNowPlayingText. When both give nothing, it uses the label plus the action bar title.
     */
    private Intent buildShareIntent() {
        String listeningTo = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
            String trackTitle = audioService.getNowPlayingTitle();
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                listeningTo = getString(R.string.listening_to) + " " + trackTitle;
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.shareIncludesUri()) {
                String uri = item.getUri();
                if (listeningTo.length() > 0) {
                    listeningTo += " ";
                }
                listeningTo += uri;
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            listeningTo = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (listeningTo.length() == 0) {
            String trackName = ActionBarHelper.getTitle(this, themeIndex);
            listeningTo = getString(R.string.listening_to) + " " + trackName;
        }
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
        return intent;
    }

    /**
     * Maps the three RingtoneManager types to labels and throws IllegalArgumentException for any
     * other type; setAsSound only receives those three from onContextItemSelected.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        String soundTypeLabel = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                soundTypeLabel = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeLabel = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return soundTypeLabel;
    }

    /**
     * True whenever the service holds the same playlist as this activity, whether or not audio is
     * playing. False when either is null.
     */
    final boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Makes offset the current index. Then, when the adapter has an item at that position and the
     * service is bound, it hands the playlist to the service with auto-play off and sends a play
     * intent for that index. The same intent is used to bind again if the service isn't bound.
     */
    private void playTrack(int offset) {
        if (playlist != null) {
            playlist.setCurrentIndex(offset);
        }
        AudioItem audioTrack = (AudioItem) getListAdapter().getItem(offset);
        if (audioTrack != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.notifyPlaylistChanged();
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction());
            i.putExtra("net.mivorio.dev220232.app214731.extra.TRACK_INDEX", offset);
            startService(i);
            // Make the next status update look up the title view again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist, then
     * scrolls to the position saved by saveListPosition. For example, listIndex 12 with listTop
     * -30 puts row 12 at the top with 30 pixels scrolled off screen.
     */
    private void restoreListPosition(ListView listView) {
        if (listView != null) {
            // If the list adapter is not yet assigned, create it.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(
                        this,
                        playlist,
                        R.layout.audio_list_row_audio25051));
            } else {
                PlaylistAdapter customAdapter = (PlaylistAdapter) getListAdapter();
                if (customAdapter != null) {
                    customAdapter.setPlaylist(playlist);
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
     * Applies the mode to the service and the playlist, then persists it with commit, which writes
     * synchronously. One toast object is reused, so quick taps replace its text instead of
     * queueing several toasts.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREF_KEY_REPEAT, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (statusToast == null)
                    statusToast = android.widget.Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (statusToast != null) {
                    statusToast.setText(message);
                    statusToast.show();
                }
            }
        }
    }

    /**
     * Stores the text for the bundle and shows it in the title view, looking that view up when it
     * isn't cached.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Needs mounted external storage, a playlist and a valid, non-live item; anything else shows a
     * toast, naming the sound type where the message uses one. The work is done by
     * SetRingtoneService, and SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR
     * actions.
     */
    private void setAsSound(int offset, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(offset) ? playlist.getItem(offset) : null;
                if (audioItem != null) {
                    boolean isWebUri = audioItem.getSource().isLiveStream();
                    if (isWebUri) {
                        String soundType = getSoundTypeLabel(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, soundType);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        Context context = this;
                        Class<SetRingtoneService> cls = SetRingtoneService.class;
                        Intent intent = new Intent(context, cls);
                        intent.putExtra("net.mivorio.dev220232.app214731.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("net.mivorio.dev220232.app214731.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("net.mivorio.dev220232.app214731.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        context.startService(intent);
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_attached_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundType = getSoundTypeLabel(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, soundType);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves the first visible row and its top offset. For example, row 12 scrolled 30 pixels up
     * stores listIndex 12 and listTop -30. With no child views, top is stored as 0.
     */
    private void saveListPosition() {
        int pos = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", pos);
                editor.putInt("listTop", top);
                editor.commit();
            }
        }
    }

    /**
     * Sends the manager a shell playlist holding only the id, modes and owner, plus the resource
     * array ids it needs to build the tracks, and asks it to save the result. The local playlist
     * shadows the field, which stays unchanged until PLAYLIST_EXPANDED arrives.
     */
    final void expandPlaylist() {
        Context context = this;
        Class<Audio25051_PlaylistManager> cls = Audio25051_PlaylistManager.class;
        Intent intent = new Intent("net.mivorio.dev220232.app214731.Audio25051.PlaylistManager.action.EXPAND", null, context, cls);
        Playlist playlist = new PlaylistExpander(this)
                .setId("Audio25051/playlist_214731_220232_25051")
                .setExpandMode(ExpandMode.MANUAL)
                .setShuffleMode(getShuffleMode())
                .setRepeatMode(getRepeatMode())
                .setOwner(getClass().getName())
                .build();
        if (playlist != null) {
            intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST", playlist);
            intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILES_RES_ID", R.array.Audio25051_track_files);
            intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio25051_track_titles);
            intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio25051_track_descriptions);
            intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio25051_track_types);
            intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", "Audio25051_playlist.json");
            // Re-save the data in the file, also.
            intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // The spinner is cleared by the PLAYLIST_EXPANDED or ERROR_EXPANDING handling in the
            // playlist manager receiver.
            showRefreshIndicator();
        } else {
            Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
            restoreListPosition(getListView());
        }
    }

    /**
     * Asks the manager to write the current playlist to the same JSON file that the LOAD request
     * in onCreate names.
     */
    final void savePlaylist() {
        Context context = this;
        Class<Audio25051_PlaylistManager> cls = Audio25051_PlaylistManager.class;
        Intent intent = new Intent("net.mivorio.dev220232.app214731.Audio25051.PlaylistManager.action.SAVE", null, context, cls);
        intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", "Audio25051_playlist.json");
        intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST", playlist);
        startService(intent);
    }

    /**
     * Puts the progress layout into the refresh item when that item exists; otherwise it records
     * the request for onCreateOptionsMenu.
     */
    private void showRefreshIndicator() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        } else {
            // No refresh action view yet; start the indicator as soon as there is one.
            refreshInProgress = true;
        }
    }

    /**
     * Removes the spinner if there is one and clears any pending request.
     */
    final void hideRefreshIndicator() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshInProgress = false;
    }

    /**
     * Turns the POSITION_CHANGED progress value into the elapsed-time text.
     */
    static String formatPosition(int position) {
        return ProgressFormatter.formatTime(position);
    }

    /**
     * A static bridge so the receiver classes can reach the private restoreListPosition;
     * setStatusTextOf does the same for setStatusText.
     */
    static void restoreListPositionOf(Audio25051 activity, ListView listView) {
        activity.restoreListPosition(listView);
    }

    // Always false in this build.
    static boolean shouldUpdatePlayerViews() {
        return false;
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * service's path for that URI.
     */
    static boolean isCached(Audio25051 activity, String uri) {
        return activity.audioCacheService != null && uri != null && uri.length() > 0
                && new File(activity.audioCacheService.getFilePath(uri)).exists();
    }

    // Hands the playlist to the service, keeping the service's current track selected when possible.
    static void attachPlaylistToService(Audio25051 activity, Playlist playlist) {
        // With no service playlist, the new playlist is handed over as it is. Otherwise, unless
        // the service playlist matches activity.playlist, a different playlist makes this return
        // without handing anything over, and the same playlist has its current index moved to the
        // service's current item. For example, if service index 3 points at item X and X sits at
        // index 5 in the new list, index 3 holds a different item, so indexOf gives 5, with a URI
        // match as the fallback.
        if (activity.audioService != null && playlist != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(activity.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(playlist.getItem(index), activity.audioService.getCurrentItem())) {
                        AudioItem currentItem = activity.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The service's shuffle mode replaces whatever the playlist carried, including the
                // mode the playlist receiver has just copied over.
                playlist.setShuffleMode(activity.audioService.getShuffleMode());
            }
            activity.audioService.setPlaylist(playlist);
            activity.audioService.notifyPlaylistChanged();
        }
    }

    // Always false in this build.
    static boolean shouldUpdateNowPlayingText() {
        return false;
    }

    // Always false in this build.
    static boolean shouldUpdateCacheViews() {
        return false;
    }

    /**
     * Clears the pending item and returns null, the value just stored; clearTrackInfoLoader and
     * clearActiveLoader follow the same pattern.
     */
    static AudioItem clearPendingTrackItem(Audio25051 activity) {
        activity.pendingTrackItem = null;
        return null;
    }

    // Always false in this build.
    static boolean shouldUpdateTrackViews() {
        return false;
    }

    /**
     * Resets the saved scroll offset and returns the new value, 0.
     */
    static int resetTrackInfoScrollY(Audio25051 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    static TrackInfoLoader clearTrackInfoLoader(Audio25051 activity) {
        activity.trackInfoLoader = null;
        return null;
    }

    /**
     * Finds the elapsed-time view on first use and keeps it.
     */
    static void setTimeCurrentText(Audio25051 activity, String text) {
        if (activity.timeCurrentView == null) {
            activity.timeCurrentView = (TextView) activity.findViewById(R.id.time_current);
        }
        if (activity.timeCurrentView != null) {
            activity.timeCurrentView.setText(text);
        }
    }

    static void setStatusTextOf(Audio25051 activity, String text) {
        activity.setStatusText(text);
    }

    static ActiveLoader clearActiveLoader(Audio25051 activity) {
        activity.activeLoader = null;
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Other variables
    private ListenerHolder blinkHolder = new ListenerHolder(new CursorBlinkTask(this));
    /**
     * Null until the cache connection supplies it. While it is null, downloads and deletes fall
     * back to intents, and cancelling or resetting cached progress is skipped.
     */
    AudioCacheService audioCacheService;
    boolean cacheServiceBound;
    /**
     * Bound in onStart and unbound in onStop on every cycle.
     */
    private ServiceConnection cacheConnection = new CacheConnection(this);
    ActiveLoader activeLoader;
}
