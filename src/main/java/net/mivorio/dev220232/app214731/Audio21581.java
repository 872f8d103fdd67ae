/*
 * Shows a fixed soundboard playlist as a list and drives playback through a bound audio service, a
 * bound cache service and a playlist manager service. The playlist is built directly from resource
 * arrays or, when those tracks can be expanded, loaded or expanded by the manager, whose replies
 * arrive through receivers registered in onStart and removed in onStop. Buttons, row taps, the
 * options menu and the per-row context menu become intents or calls to those services, and the
 * track info dialog runs a loader chosen by the item's source. The receivers share fields such as
 * playlist, audioService and seekBar, so their null states matter.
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

public class Audio21581
        extends SherlockListActivity
        implements View.OnClickListener {
    /**
     * Menu group ids of the four fixed context-menu entries added in onCreateContextMenu;
     * onContextItemSelected switches on the group id, so these values must stay distinct from the
     * numeric groups 11 to 19 it also handles.
     */
    private static final int GROUP_RINGTONE = 0x00000001;
    private static final int GROUP_NOTIFICATION = 0x00000002;
    private static final int GROUP_ALARM = 0x00000003;
    private static final int GROUP_SHARE = 0x00000004;
    private static final int GROUP_INFO = 0x00000006;
    /**
     * Keys of the Bundle written in onSaveInstanceState and read back in onCreate and
     * onRestoreInstanceState; a key changed on one side only makes that value come back as null,
     * false or 0.
     */
    private static final String STATE_LIST_STATE = "listState";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * saveListPosition writes the literal strings rather than these constants, so each pair must
     * stay identical or bindListAdapter falls back to row 0 with offset 0.
     */
    private static final String PREFS_LIST_INDEX = "listIndex";
    private static final String PREFS_LIST_TOP = "listTop";
    /**
     * Dialog ids for showDialog; id 0 is the DialogFactory dialog, handled separately in
     * onCreateDialog and onPrepareDialog.
     */
    private static final int INFO_DIALOG = 0x00000002;
    private static final int GETTING_TRACK_INFO_DIALOG = 0x00000003;

    /**
     * -1 marks the theme index as not yet resolved; onCreate then fills it from ActionBarHelper,
     * and the value is passed to every later ActionBarHelper call.
     */
    int actionBarColor;

    /**
     * Replaced wholesale by PlaylistManagerReceiver when the manager loads or expands; it stays
     * null until onCreate builds it or a load completes, so most users check it first.
     */
    Playlist playlist;

    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playbackSource;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so the same receiver is never registered twice.
     */
    private Audio21581$AudioServiceReceiver audioReceiver;
    private Audio21581$SetRingtoneReceiver ringtoneReceiver;
    private Audio21581$PlaylistManagerReceiver playlistReceiver;
    private Audio21581$AudioCacheServiceReceiver cacheReceiver;

    /**
     * Reused by setRepeatMode so quick repeated taps change the text of one toast instead of
     * queueing several.
     */
    private Toast toast;
    private ImageView backgroundImage;

    /**
     * Track info dialog state: the view inflated in onCreateDialog and the field texts that
     * onPrepareDialog displays, all stored by onSaveInstanceState so the dialog can be refilled
     * after recreation.
     */
    private View infoView;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The item whose info is being fetched; a non-null value in saved state tells onCreate a fetch
     * was under way.
     */
    AudioItem infoItem;
    boolean showingTrackInfo;
    /**
     * The running info loader, stored so onDestroy can cancel it.
     */
    TrackInfoLoader loadTask;
    /**
     * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState only while
     * the dialog is shown.
     */
    int infoScrollY;
    ActiveLoader activeLoader;

    /**
     * Added to a list row position to get the playlist index in the click, context-menu and
     * menu-building paths.
     */
    private int listOffset;
    /**
     * List view state held from onRestoreInstanceState until onResume applies it once and clears
     * it.
     */
    private Parcelable listState;
    private MenuItem refreshItem;
    /**
     * Set when showProgress runs before the options menu exists; onCreateOptionsMenu then starts
     * the spinner and the flag is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the refresh action stays in the options menu; set for expandable playlists.
     */
    private boolean needRefreshAction;
    private boolean expandable;
    /**
     * True only from onRetainNonConfigurationInstance until the next onPause, that is during a
     * configuration change; onDestroy and onUserLeaveHint skip stopping playback while it is set.
     */
    private boolean retainingInstance;

    /**
     * Last text given to setStatusText, saved and restored so the status line survives recreation.
     */
    private String statusText;
    /**
     * Cached lookup of the status view; playTrack and onStop clear it so the next setStatusText
     * finds it again.
     */
    private TextView titleView;
    /**
     * Nulled in onDestroy; every path that starts a playback intent checks it first, since the
     * intent actions come from the service object.
     */
    AudioService audioService;
    /**
     * serviceBound and binding together keep bindService from running twice per start; onStop
     * unbinds when either is set.
     */
    boolean serviceBound;
    private boolean binding;
    private ServiceConnection playbackConnection;
    /**
     * When this is null the cache actions fall back to starting the cache service with an intent
     * instead of calling it.
     */
    AudioCacheService cacheService;
    boolean cacheServiceBound;
    /**
     * The one CacheSyncWorker the activity tracks; AudioCacheServiceReceiver replaces it and
     * onStop cancels it.
     */
    CacheSyncWorker cacheSyncTask;
    private ServiceConnection cacheConnection;
    private ListenerHolder blinkHolder;
    /**
     * All four start true and gate both adding the matching context-menu entry and acting on it.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    boolean blinkVisible;
    /**
     * AudioServiceReceiver checks it for null before applying a position; onStop clears it.
     */
    SeekBar seekBar;
    TextView currentTimeView;
    /**
     * Created in the constructor, so it posts to the thread that constructs the activity;
     * onPrepareDialog uses it to post error toasts.
     */
    private final Handler handler;
    Runnable progressUpdater;
    /**
     * Sets defaults and creates the helper objects that hold this activity; the services
     * themselves are only bound later, in onStart and playTrack.
     */
    public Audio21581() {
        actionBarColor = -1;
        playbackSource = PlayerType.STREAM;
        toast = null;
        serviceBound = false;
        binding = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareMenuEnabled = true;
        blinkVisible = false;
        handler = new Handler();
        playbackConnection = new PlaybackServiceConnection(this);
        cacheConnection = new CacheServiceConnection3(this);
        blinkHolder = new ListenerHolder(new BlinkRunnable3(this));
        progressUpdater = new ProgressUpdater(this);
    }
    /**
     * Builds the text/plain share intent for the options menu. The text comes from the service's
     * current track title, skipping the no_track placeholder, plus the item URI when the item
     * allows it; without a current track it comes from describeItem on the playlist's current
     * item; if that still yields nothing it becomes the listening_to text plus the app title. For
     * example title Song with a sharable URI gives listening_to, a space, Song, a space and the
     * URI.
     */
    private Intent buildShareIntent() {
        String trackLabel;
        Intent shareIntent;
        trackLabel = "";
        if ((audioService != null) && (audioService.hasCurrentTrack())) {
            String trackTitle = audioService.getNowPlayingTitle();
            if ((trackTitle != null)
                    && (trackTitle.length() > 0)
                    && (!trackTitle.equals(getString(R.string.no_track)))) {
                trackLabel = getString(R.string.listening_to) + " " + trackTitle;
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if ((audioItem != null) && (audioItem.shareIncludesUri())) {
                if (trackLabel.length() > 0) {
                    trackLabel = trackLabel + " ";
                }
                trackLabel = trackLabel + audioItem.getUri();
            }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            AudioItem currentItem = playlist.getCurrentItem();
            trackLabel = describeItem(currentItem);
        }
        // Reached with an empty label when nothing describes a track, for example with no current
        // service track and playlist index -1.
        if (trackLabel.length() == 0) {
            String appName = ActionBarHelper.getTitle(this, actionBarColor);
            trackLabel = getString(R.string.listening_to) + " " + appName;
        }
        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);

        return shareIntent;
    }
    /**
     * Installs the adapter on first use and afterwards only swaps its playlist, so the adapter
     * instance is kept. It then scrolls to the row and pixel offset saved by saveListPosition:
     * index 12 with top -30 puts row 12 thirty pixels above the list's top edge, and without saved
     * values it goes to row 0.
     */
    void bindListAdapter(ListView listView) {
        if (listView != null) {
            PlaylistAdapter listAdapter;
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio21581));
            } else {
                listAdapter = (PlaylistAdapter) getListAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(PREFS_LIST_INDEX, 0);
                int listTop = prefs.getInt(PREFS_LIST_TOP, 0);
                listView = getListView();
                listView.setSelectionFromTop(listIndex, listTop);
            }
        }
    }
    /**
     * Formats one item as share text. With a title it gives listening_to plus the title, then any
     * non-empty album, artist and year in that order inside parentheses, then the URI when
     * shareIncludesUri is set; artist A and year 1999 without album give Song (A, 1999). Without a
     * title it uses the URI alone, and a null item or one with neither gives an empty string,
     * which callers replace with the app title.
     */
    private String describeItem(AudioItem audioItem) {
        String trackLabel;
        trackLabel = "";
        if (audioItem != null) {
            String listeningTo = getString(R.string.listening_to);
            String trackName = audioItem.getTitle();
            if ((trackName != null) && (trackName.length() > 0)) {
                trackLabel = listeningTo + " " + trackName;
                String album = audioItem.getAlbum();
                String artist = audioItem.getArtist();
                String year = audioItem.getYear();
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if ((hasAlbum) || (hasArtist) || (hasYear)) {
                    trackLabel = trackLabel + " (";
                    if (hasAlbum) {
                        trackLabel = trackLabel + album;
                        if (hasArtist) {
                            trackLabel = trackLabel + ", " + artist;
                        }
                        if (hasYear) {
                            trackLabel = trackLabel + ", " + year;
                        }
                    } else if (hasArtist) {
                        trackLabel = trackLabel + artist;
                        if (hasYear) {
                            trackLabel = trackLabel + ", " + year;
                        }
                    } else if (hasYear) {
                        trackLabel = trackLabel + year;
                    }
                    trackLabel = trackLabel + ")";
                }
                if (audioItem.shareIncludesUri()) {
                    if (trackLabel.length() > 0) {
                        trackLabel = trackLabel + " ";
                    }
                    trackLabel = trackLabel + audioItem.getUri();
                }
            } else {
                String trackUrl = audioItem.getUri();
                if ((trackUrl != null) && (trackUrl.length() > 0)) {
                    trackLabel = listeningTo + " " + audioItem.getUri();
                }
            }
        }

        return trackLabel;
    }
    /**
     * Asks the playlist manager to expand the playlist, sending a playlist built with the current
     * shuffle and repeat modes but, unlike onCreate, without a setTracks call, plus the ids of the
     * track resource arrays and the file name to save to. The answer arrives as PLAYLIST_EXPANDED
     * or ERROR in PlaylistManagerReceiver, which hides the spinner started here; if no playlist
     * can be built, the existing one is rebound instead.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev220232.app214731.Audio21581.PlaylistManager.action.EXPAND", null, this, Audio21581_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this).setId("Audio21581/playlist_214731_220232_21581").setExpandMode(ExpandMode.MANUAL).setShuffleMode(currentShuffleMode()).setRepeatMode(currentRepeatMode()).setOwner(this.getClass().getName());
        Playlist expanded = expander.build();
        if (expanded != null) {
            intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST", expanded);
            intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILES_RES_ID", R.array.Audio21581_track_files);
            intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio21581_track_titles);
            intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio21581_track_descriptions);
            intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio21581_track_types);
            intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", "Audio21581_playlist.json");
            // The manager is told to save after expanding, which is why the PLAYLIST_EXPANDED
            // branch of the receiver does not call savePlaylist.
            intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showProgress();
        } else {
            Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
            bindListAdapter(getListView());
        }
    }
    /**
     * The repeat mode stored under REPEAT_MODE in the preferences file that setRepeatMode also
     * writes takes precedence, defaulting to OFF; valueOf throws IllegalArgumentException if a
     * stored name is not a RepeatMode constant. The playlist, service and OFF fallbacks apply only
     * when no preferences object is returned.
     */
    final RepeatMode currentRepeatMode() {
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
    /**
     * Shuffle is not persisted: the mode comes from the playlist, then the service, then
     * SEQUENTIAL. Because it reads the current playlist, callers that replace the playlist read it
     * first to carry the mode over.
     */
    final PlayOrder currentShuffleMode() {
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
     * Clears progressPending too, so a later onCreateOptionsMenu does not restart the spinner.
     */
    final void hideProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        progressPending = false;
    }
    /**
     * True only when the service is connected and holds a playlist that isSamePlaylist with this
     * one; the receivers, the prev and next buttons and the context menu use it to choose between
     * commanding the service and changing only local state.
     */
    final boolean isPlaylistActive() {

        return (audioService != null)
                && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    /**
     * These helpers reset one field of the given activity and return the value just stored, null
     * or 0.
     */
    static TrackInfoLoader clearLoadTask(Audio21581 activity) {
        activity.loadTask = null;
        return null;
    }
    static AudioItem clearInfoItem(Audio21581 activity) {
        activity.infoItem = null;
        return null;
    }
    static int resetInfoScrollY(Audio21581 activity) {
        activity.infoScrollY = 0;
        return 0;
    }
    static ActiveLoader clearActiveLoader(Audio21581 activity) {
        activity.activeLoader = null;
        return null;
    }
    // Currently does nothing.
    static boolean updateCacheState() {
        return false;
    }
    // Currently does nothing.
    static boolean updateDisplay() {
        return false;
    }
    /**
     * True only when the cache service is bound, the URI is non-empty and the file path the
     * service maps it to exists on disk.
     */
    boolean isCached(String uri) {
        return (cacheService != null)
                && (uri != null)
                && (uri.length() > 0)
                && (new File(cacheService.getFilePath(uri)).exists());
    }
    /**
     * Makes the index current, hands the playlist to the service with autoplay turned off and
     * starts the service's play action with that index. Nothing is played while the service object
     * is null; after a start the playback connection is bound again if it is not flagged as bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is read from the adapter, so the index must also be a valid adapter position.
        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.notifyPlaylistChanged();
                audioService.setAutoPlay(false);
                Intent playTrackIntent = new Intent(audioService.getPlayAction());
                playTrackIntent.putExtra("net.mivorio.dev220232.app214731.extra.TRACK_INDEX", index);
                startService(playTrackIntent);
                // Cleared so the next setStatusText looks up the status view again.
                titleView = null;
                if (!serviceBound) {
                    binding = true;
                    bindService(playTrackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }
    /**
     * Reconciles a new playlist with the one the playback service holds and then hands it over.
     * When the service's playlist differs in content from this.playlist, it continues only if that
     * playlist isSamePlaylist as the new one, moving the new playlist's current index to the track
     * the service is on; otherwise it returns without telling the service. The shuffle mode is
     * then taken from the service.
     */
    void applyPlaylist(Playlist playlist) {
        if ((audioService != null) && (playlist != null)) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepare();
                if (!activePlaylist.matches(this.playlist)) {
                    if (!activePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Starts from the service's index and keeps it only if the new playlist has
                    // the same item there; otherwise it searches for the service's current item,
                    // then by its URI, so index 4 holding a different item while the track sits at
                    // 6 becomes 6. With no current item the result is -1, and setCurrentIndex only
                    // runs when isValidIndex accepts the result.
                    int targetIndex = activePlaylist.getCurrentIndex();
                    if ((targetIndex == -1)
                            || (!AudioItem.isSame(playlist.getItem(targetIndex), audioService.getCurrentItem()))) {
                        AudioItem activeItem = audioService.getCurrentItem();
                        if (activeItem != null) {
                            targetIndex = playlist.indexOf(activeItem);
                            if (targetIndex == -1) {
                                targetIndex = playlist.indexOfUri(activeItem.getUri());
                            }
                        } else {
                            targetIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(targetIndex)) {
                        playlist.setCurrentIndex(targetIndex);
                    }
                }
                playlist.setShuffleMode(audioService.getShuffleMode());
            }
            // Also reached when the service had no playlist at all, so a first load is always
            // handed over.
            audioService.setPlaylist(playlist);
            audioService.notifyPlaylistChanged();
        }
    }
    /**
     * Checks in order that external storage is mounted, a playlist is attached, the index is valid
     * and the item is not a live stream, showing a toast at the first failure. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type, and
     * its result broadcasts go to SetRingtoneReceiver.
     */
    private void setAsRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (!item.getSource().isLiveStream()) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev220232.app214731.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev220232.app214731.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("net.mivorio.dev220232.app214731.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Only the three RingtoneManager types are named; any other value throws
     * IllegalArgumentException, and the callers here pass only those constants.
     */
    private String ringtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE :
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION :
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM :
                return getString(R.string.alarm_sound);
            default :
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
    /**
     * Stores the first visible row and the pixel top of its view, which is negative when the row
     * is partly scrolled off; an empty list has no child 0 and stores offset 0. commit writes
     * synchronously, so the values are stored before onPause returns.
     */
    private void saveListPosition() {
        int firstVisiblePosition = getListView().getFirstVisiblePosition();
        int firstVisibleTop;
        View firstVisibleView = getListView().getChildAt(0);
        if (firstVisibleView == null) {
            firstVisibleTop = 0;
        } else {
            firstVisibleTop = firstVisibleView.getTop();
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisiblePosition);
                editor.putInt("listTop", firstVisibleTop);
                editor.commit();
            }
        }
    }
    /**
     * The time view is looked up once and cached; without that view in the layout the text is
     * dropped.
     */
    void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }
    /**
     * Applies the mode to the service and the playlist when present and stores it where
     * currentRepeatMode reads it, so the choice outlives the activity. A null or empty message
     * shows no toast; the options menu passes null.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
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
        if ((message != null)
                && (message.length() > 0)
                && (message != null)) {
            if (message.length() > 0) {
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
     * Sends the current playlist to the manager for saving under the same file name that load and
     * expand use; the receiver takes no action on the PLAYLIST_SAVED reply.
     */
    final void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev220232.app214731.Audio21581.PlaylistManager.action.SAVE", null, this, Audio21581_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", "Audio21581_playlist.json");
        intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST", playlist);
        startService(intent);
    }
    /**
     * The text is kept in statusText for onSaveInstanceState even when no status view exists.
     */
    void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }
    /**
     * The spinner lives on the refresh menu item, so before the options menu is created the
     * request is recorded in progressPending and replayed by onCreateOptionsMenu.
     */
    private void showProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * AdManager sees the back press before the default handling runs.
     */
    @Override
    public void onBackPressed() {
        AdManager.onBackPressed(this);
        super.onBackPressed();
    }
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.notifyPlaylistChanged();
                    Intent playIntent = new Intent(audioService.getPlayAction());
                    // Plays from the playlist's current index, or 0 without a playlist, with the
                    // same player type 1 used when binding in onStart.
                    playIntent.putExtra("net.mivorio.dev220232.app214731.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("net.mivorio.dev220232.app214731.extra.PLAYER_TYPE", 1);
                    startService(playIntent);
                    Analytics.trackEvent("Soundboard", "Play", "Audio21581");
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
                // When the service plays this playlist it moves the track; otherwise only the
                // local cursor moves and the rows are redrawn, so the next play starts there.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction()));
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
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction()));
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
            } else if (id == R.id.indicator_shuffle_box) {
                // The shuffle toggle changes only the local playlist; the service gets no new mode
                // here and nothing is stored.
                PlayOrder shuffleMode = currentShuffleMode();
                if (shuffleMode == PlayOrder.SEQUENTIAL) {
                    shuffleMode = PlayOrder.SHUFFLE;
                } else {
                    shuffleMode = PlayOrder.SEQUENTIAL;
                }
                if (playlist != null) {
                    playlist.setShuffleMode(shuffleMode);
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming each
                // new mode.
                RepeatMode repeatMode = currentRepeatMode();
                switch (repeatMode) {
                    case OFF :
                        setRepeatMode(RepeatMode.ONE_TRACK, "Repeating current song.");
                        break;
                    case ONE_TRACK :
                        setRepeatMode(RepeatMode.ALL_TRACKS, "Repeating all songs.");
                        break;
                    case ALL_TRACKS :
                        setRepeatMode(RepeatMode.OFF, "Repeat is off.");
                        break;
                }
            }
        }
    }
    /**
     * Dispatches a context-menu choice by group id; the item id was set to the row position in
     * onCreateContextMenu. Handled groups return true and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled;
        boolean refresh;
        int infoId;
        int position;

        refresh = false;
        infoId = item.getItemId();
        if (infoId != -1) {
            // The item id holds the list position of the row the menu was opened on.
            position = listOffset + infoId;
            switch (item.getGroupId()) {
                case GROUP_RINGTONE :
                    if (ringtoneEnabled) {
                        setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case GROUP_NOTIFICATION :
                    if (notificationEnabled) {
                        setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case GROUP_ALARM :
                    if (alarmEnabled) {
                        setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                // Shares the chosen row's track, unlike buildShareIntent which describes the
                // current track; the same app-title fallback is used when describeItem returns
                // nothing.
                case GROUP_SHARE :
                    if (shareEnabled) {
                        Intent intent;
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String trackLabel = describeItem(audioItem);
                                if (trackLabel.length() == 0) {
                                    String appName = ActionBarHelper.getTitle(this, actionBarColor);
                                    trackLabel = getString(R.string.listening_to) + " " + appName;
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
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
                // Only records the item and shows the progress dialog; onPrepareDialog for that
                // dialog starts the loader that fetches the info.
                case GROUP_INFO :
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.getSource().isLiveStream();
                            infoItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                // Groups 11 and 12 download a cacheable, non-live item, 11 with autoplay and 12
                // without; with no bound cache service the same request goes out as a DOWNLOAD
                // intent carrying the URI and the autoplay flag.
                case 11 :
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && (audioItem.isCacheable())) {
                            if (!audioItem.getSource().isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.getUri(), false, true);
                                } else {
                                    Intent startIntent = new Intent("net.mivorio.dev220232.app214731.AudioCache.action.DOWNLOAD");
                                    startIntent.putExtra("net.mivorio.dev220232.app214731.extra.FROM_URI", audioItem.getUri());
                                    startIntent.putExtra("net.mivorio.dev220232.app214731.extra.AUTOPLAY", true);
                                    startService(startIntent);
                                }
                                Analytics.trackEvent("Soundboard", "Play", "Audio21581");
                            }
                        }
                    }
                    break;
                case 12 :
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && (audioItem.isCacheable())) {
                            if (!audioItem.getSource().isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.getUri(), false, false);
                                } else {
                                    Intent startIntent = new Intent("net.mivorio.dev220232.app214731.AudioCache.action.DOWNLOAD");
                                    startIntent.putExtra("net.mivorio.dev220232.app214731.extra.FROM_URI", audioItem.getUri());
                                    startIntent.putExtra("net.mivorio.dev220232.app214731.extra.AUTOPLAY", false);
                                    startService(startIntent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it this choice does nothing.
                case 13 :
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row and record the same analytics event.
                case 14 :
                    playTrack(position);
                    Analytics.trackEvent("Soundboard", "Play", "Audio21581");
                    break;
                case 15 :
                    playTrack(position);
                    Analytics.trackEvent("Soundboard", "Play", "Audio21581");
                    break;
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; autoplay is turned off before the service intent is sent.
                case 16 :
                    if ((audioService != null)
                            && (playlist != null)
                            && (playlist.isSamePlaylist(audioService.getPlaylist()))
                            && (playlist.isCurrentIndex(position))) {
                        audioService.notifyPlaylistChanged();
                        audioService.setAutoPlay(false);
                        Intent playIntent = new Intent(audioService.getPauseAction());
                        startService(playIntent);
                    }
                    break;
                case 17 :
                    if ((audioService != null)
                            && (playlist != null)
                            && (playlist.isSamePlaylist(audioService.getPlaylist()))
                            && (playlist.isCurrentIndex(position))) {
                        audioService.notifyPlaylistChanged();
                        audioService.setAutoPlay(false);
                        Intent playIntent = new Intent(audioService.getStopAction());
                        startService(playIntent);
                    }
                    break;
                // Resets the row's progress. For the current track of the active playlist the
                // service position is reset and the cached progress is zeroed if the cache service
                // is bound; for any other row only the cached progress is zeroed, and only with a
                // bound cache service. Rows are redrawn whenever something was reset.
                case 18 :
                    if ((audioService != null)
                            && (playlist != null)) {
                        if ((playlist.isSamePlaylist(audioService.getPlaylist()))
                                && (playlist.isCurrentIndex(position))) {
                            audioService.notifyPlaylistChanged();
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                String uri = playlist.getEntry(position);
                                cacheService.setProgress(uri, 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            String uri = playlist.getEntry(position);
                            cacheService.setProgress(uri, 0);
                            refresh = true;
                        }
                        if (refresh) {
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the row's cached file through the bound cache service, or with a DELETE
                // intent carrying the URI when it is not bound.
                case 19 :
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String uri = audioItem.getUri();
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(uri);
                            } else {
                                Intent startIntent = new Intent("net.mivorio.dev220232.app214731.AudioCache.action.DELETE");
                                startIntent.putExtra("net.mivorio.dev220232.app214731.extra.FROM_URI", audioItem.getUri());
                                startService(startIntent);
                            }
                        }
                    }
                    break;
                default :
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }
    /**
     * Sets up the list screen, restores saved state and obtains the playlist. If the manager is
     * idle, an expandable track list is requested from it with LOAD, whose reply comes to
     * PlaylistManagerReceiver, while a non-expandable list is built here from the resource arrays
     * and bound at once. If the manager is already busy, the restored flags are kept and the
     * spinner is shown while it expands.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showedTrackInfo;

        showedTrackInfo = false;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        Analytics.init(this);
        if (actionBarColor == -1) {
            actionBarColor = ActionBarHelper.getThemeIndex(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setHomeEnabled(actionBar, false);
            ActionBarHelper.applyTheme(actionBar, actionBarColor);
        }

        ListView listView = getListView();
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            backgroundImage.setImageResource(R.drawable.audio21581_background_image);
        }

        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            int frostingColor = 2134061875;
            frosting.setBackgroundColor(frostingColor);
        }
        // A saved infoItem means a track info fetch was in progress, which counts as having shown
        // track info for the load request below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showedTrackInfo = showingTrackInfo;
            infoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (infoItem != null) {
                showedTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            infoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            infoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            infoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            infoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            infoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            infoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressPending = savedInstanceState.getBoolean(STATE_PROGRESS_PENDING);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            expandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        if (!Audio21581_PlaylistManager.isLoading(this)) {
            expandable = Playlist.isExpandable(this, R.array.Audio21581_track_types, R.array.Audio21581_track_files);
            if (expandable) {
                needRefreshAction = true;
                // A load while track info was shown or being fetched passes a maximum age of 0;
                // otherwise it passes 86400000 ms, one day.
                long maxAgeMs = (showingTrackInfo || showedTrackInfo) ? 0L : 86400000L;
                Intent intent = new Intent("net.mivorio.dev220232.app214731.Audio21581.PlaylistManager.action.LOAD", null, this, Audio21581_PlaylistManager.class);
                intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", "Audio21581_playlist.json");
                intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
                startService(intent);
            } else {
                PlaylistExpander playlistExpander = new PlaylistExpander(this).setId("Audio21581/playlist_214731_220232_21581").setTracks(this,
                        R.array.Audio21581_track_files, R.array.Audio21581_track_titles,
                        R.array.Audio21581_track_descriptions, R.array.Audio21581_track_types).setExpandMode(ExpandMode.MANUAL).setShuffleMode(currentShuffleMode()).setRepeatMode(currentRepeatMode()).setOwner(getClass().getName());
                playlist = playlistExpander.build();
                bindListAdapter(listView);
            }
        } else {
            // A fresh start works the flags out again; after recreation the restored values stand.
            if (savedInstanceState == null) {
                expandable = Playlist.isExpandable(this, R.array.Audio21581_track_types, R.array.Audio21581_track_files);
                needRefreshAction = expandable;
            }
            if (Audio21581_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }
        // Volume keys adjust music volume while this screen is in front.
        int volumeControlStream = AudioManager.STREAM_MUSIC;
        setVolumeControlStream(volumeControlStream);
        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentLayout);
        AdManager.setup(this, contentLayout);
        AppStartup.checkLauncherIntent(this);
    }
    /**
     * Builds the per-row menu only for rows that map to a valid playlist index, titled with the
     * item's title. Each fixed entry uses the row position as its item id so onContextItemSelected
     * can recover the row.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo extraInfo) {
        super.onCreateContextMenu(menu, view, extraInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) extraInfo;
        int position = info.position + listOffset;

        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            int groupId;
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                groupId = GROUP_RINGTONE;
                int order = 0;
                int titleRes = R.string.audio_context_menu_ringtone;
                menu.add(groupId, info.position, order, titleRes);
            }

            if (notificationEnabled) {
                groupId = GROUP_NOTIFICATION;
                int order = 0;
                int titleRes = R.string.audio_context_menu_notification_sound;
                menu.add(groupId, info.position, order, titleRes);
            }

            if (alarmEnabled) {
                groupId = GROUP_ALARM;
                int order = 0;
                int titleRes = R.string.audio_context_menu_alarm_sound;
                menu.add(groupId, info.position, order, titleRes);
            }

            if (shareEnabled) {
                groupId = GROUP_SHARE;
                int order = 0;
                int titleRes = R.string.audio_context_menu_share;
                menu.add(groupId, info.position, order, titleRes);
            }
            // TrackContextMenu adds the remaining entries and is told whether this row is the
            // track the service is now playing from this playlist.
            TrackContextMenu.addEntries(menu, info.position, item, isPlaylistActive() && playlist.isCurrentIndex(position));
        }
    }
    /**
     * Creates a dialog once per id, and onPrepareDialog fills it each time it is shown. The info
     * view is kept in infoView for that refill, and cancelling the progress dialog goes to
     * CancelTaskOnCancel.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog;
        Dialog superResult;
        switch (id) {
            case 0 :
                superResult = DialogFactory.createDialog(this);
                break;
            case INFO_DIALOG :
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                superResult = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(R.string.ok, new ResetFlagOnClick(this))
                        .setOnCancelListener(new ResetFlagOnCancel(this))
                        .create();
                break;
            case GETTING_TRACK_INFO_DIALOG :
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new CancelTaskOnCancel(this));
                superResult = dialog;
                break;
            default :
                superResult = super.onCreateDialog(id);
                break;
        }

        return superResult;
    }
    /**
     * The share provider gets an intent built now, so it describes the track current at menu
     * creation. The refresh item is kept only while needRefreshAction is set, and once it exists a
     * spinner requested earlier is started on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
                provider.setShareHistoryFileName("share_history.xml");
                provider.setShareIntent(buildShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }

        ActionBarHelper.addMenuItems(inflater, menu);
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }
    /**
     * Playback is stopped when the activity is going away for good, but not after
     * onRetainNonConfigurationInstance marked a configuration change. The running info loader is
     * cancelled and the background drawables released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if ((audioService != null) && (!retainingInstance)) {
            if (audioService.isPlaying()) {
                Intent stopPlaybackIntent = new Intent(audioService.getStopAction());
                startService(stopPlaybackIntent);
            }
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        infoItem = null;
        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }
    /**
     * Plays the tapped row; a negative index after adding listOffset is ignored.
     */
    @Override
    protected void onListItemClick(ListView parent, View view, int position, long id) {
        int index;

        index = position + listOffset;
        if (index >= 0) {
            playTrack(index);
            Analytics.trackEvent("Soundboard", "Play", "Audio21581");
        }
        super.onListItemClick(parent, view, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        handled = false;

        switch (item.getItemId()) {
            case R.id.stop :
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction()));
                }
                handled = true;
                break;
            // The list position is saved first, so bindListAdapter can restore it when the
            // expanded playlist arrives.
            case R.id.refresh :
                saveListPosition();
                expandPlaylist();
                Analytics.trackEvent("Soundboard", "Refresh", "Audio21581");
                // The refresh is recorded twice, once with this screen's label and once with no
                // label.
                Analytics.trackEvent("Soundboard", "Refresh", null);
                handled = true;
                break;
            case R.id.share :
                Intent shareIntent = buildShareIntent();
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_on :
                PlayOrder shuffleMode = PlayOrder.SHUFFLE;
                handled = false;
                if (playlist != null) {
                    playlist.setShuffleMode(shuffleMode);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off :
                shuffleMode = PlayOrder.SEQUENTIAL;
                handled = false;
                if (playlist != null) {
                    playlist.setShuffleMode(shuffleMode);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off :
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single :
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all :
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // This screen has no current-track jump; the entry always shows a toast.
            case R.id.goto_current_track :
                Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        // Items not handled here go to ActionBarHelper, then to the superclass.
        return handled || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }
    /**
     * Saves the list position on every pause and clears retainingInstance, so a flag left from an
     * earlier configuration change cannot keep onDestroy or onUserLeaveHint from stopping
     * playback.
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
     * Refills the info dialog, or starts the info fetch, just before that dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        View view;
        int visibility;

        super.onPrepareDialog(id, dialog);
        if (id == INFO_DIALOG) {
            // Each field shows its heading, divider and text only when non-empty and hides all
            // three with GONE otherwise; an empty title shows the no_title text instead.
            if ((showingTrackInfo) && (infoView != null)) {
                TextView titleTextView = (TextView) infoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if ((infoTitle != null) && (infoTitle.length() > 0)) {
                        titleTextView.setText(infoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.no_title));
                    }
                }

                view = infoView.findViewById(R.id.artist_heading);
                View lineView = infoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) infoView.findViewById(R.id.artist_text);
                boolean hasArtist = (infoArtist != null) && (infoArtist.length() > 0);
                if (hasArtist) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.GONE;
                }
                if (view != null) {
                    view.setVisibility(visibility);
                }
                if (lineView != null) {
                    lineView.setVisibility(visibility);
                }
                if (textView != null) {
                    if (hasArtist) {
                        textView.setText(infoArtist);
                    }
                    textView.setVisibility(visibility);
                }

                view = infoView.findViewById(R.id.album_heading);
                lineView = infoView.findViewById(R.id.album_line);
                textView = (TextView) infoView.findViewById(R.id.album_text);
                boolean hasAlbum = (infoAlbum != null) && (infoAlbum.length() > 0);
                if (hasAlbum) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.GONE;
                }
                if (view != null) {
                    view.setVisibility(visibility);
                }
                if (lineView != null) {
                    lineView.setVisibility(visibility);
                }
                if (textView != null) {
                    if (hasAlbum) {
                        textView.setText(infoAlbum);
                    }
                    textView.setVisibility(visibility);
                }

                view = infoView.findViewById(R.id.year_heading);
                lineView = infoView.findViewById(R.id.year_line);
                textView = (TextView) infoView.findViewById(R.id.year_text);
                boolean hasYear = (infoYear != null) && (infoYear.length() > 0);
                if (hasYear) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.GONE;
                }
                if (view != null) {
                    view.setVisibility(visibility);
                }
                if (lineView != null) {
                    lineView.setVisibility(visibility);
                }
                if (textView != null) {
                    if (hasYear) {
                        textView.setText(infoYear);
                    }
                    textView.setVisibility(visibility);
                }

                view = infoView.findViewById(R.id.shoutcast_heading);
                lineView = infoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                boolean hasShoutcast = (infoShoutcast != null) && (infoShoutcast.length() > 0);
                if (hasShoutcast) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.GONE;
                }
                if (view != null) {
                    view.setVisibility(visibility);
                }
                if (lineView != null) {
                    lineView.setVisibility(visibility);
                }
                if (textView != null) {
                    if (hasShoutcast) {
                        textView.setText(infoShoutcast);
                    }
                    textView.setVisibility(visibility);
                }
                view = infoView.findViewById(R.id.description_heading);
                lineView = infoView.findViewById(R.id.description_line);
                TextView descTextView = (TextView) infoView.findViewById(R.id.description_text);
                boolean hasDescription = (infoDescription != null) && (infoDescription.length() > 0);
                if (hasDescription) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.GONE;
                }
                if (view != null) {
                    view.setVisibility(visibility);
                }
                if (lineView != null) {
                    lineView.setVisibility(visibility);
                }
                if (descTextView != null) {
                    if (hasDescription) {
                        descTextView.setText(infoDescription);
                    }
                    descTextView.setVisibility(visibility);
                    if (hasDescription) {
                        ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted to the scroll view's queue so the scroll runs later on the UI
                            // thread, after the text has been set.
                            Runnable scrollTask = new ScrollToPositionRunnable3(this, scrollView);
                            scrollView.post(scrollTask);
                        }
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Picks a loader by source: a live stream is queried by URI with NetTrackInfoTask, an
            // asset is read through a file descriptor opened from the app's assets, and any other
            // item is queried by URI with RemoteTrackInfoTask. The task is stored in loadTask so
            // onDestroy can cancel it.
            AudioItem audioItem = infoItem;
            if (audioItem != null) {
                if (audioItem.getSource().isLiveStream()) {
                    infoItem = audioItem;
                    StreamInfoCallback2 callback = new StreamInfoCallback2(this, audioItem);
                    NetTrackInfoTask task = new NetTrackInfoTask(callback);
                    loadTask = task;
                    task.execute(audioItem.getUri());
                } else {
                    infoItem = audioItem;
                    MetadataCallback callback = new MetadataCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        loadTask = task;
                        try {
                            String trackName = audioItem.getUri();
                            // The playlist is null while its manager still loads it; the asset is then not found.
                            String folderName = playlist != null ? playlist.getFolder() : null;
                            // A non-empty playlist folder is prefixed, so folder sounds and URI
                            // a.mp3 open sounds/a.mp3.
                            if ((folderName != null) && (!"".equals(folderName))) {
                                trackName = folderName + "/" + trackName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(trackName);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            // On a failed open no task runs, so the task and item are cleared and
                            // the error toast is posted rather than shown during dialog
                            // preparation.
                            loadTask = null;
                            infoItem = null;
                            Handler handler = this.handler;
                            if (handler != null) {
                                Runnable toastTask = new AssetErrorRunnable(this, audioItem);
                                handler.post(toastTask);
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        loadTask = task;
                        task.execute(audioItem.getUri());
                    }
                }
            } else {
                // Without an item no loader starts; a toast is posted and the failure is recorded
                // in analytics.
                Handler handler = this.handler;
                if (handler != null) {
                    Runnable toastTask = new UnavailableInfoToast(this);
                    handler.post(toastTask);
                }
                Analytics.trackEvent("Soundboard", "Show Track Info", "Error (AudioItem null)");
            }
        } else if (id == 0) {
            DialogFactory.prepareDialog(dialog);
        }
    }
    /**
     * Checks the repeat submenu entry matching currentRepeatMode each time the menu is shown, so
     * it follows changes made with the repeat button.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int itemId;

        RepeatMode repeatMode;
        MenuItem repeatItem;
        SubMenu subMenu2;
        MenuItem modeItem;

        itemId = R.id.repeat_mode_off;
        repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            subMenu2 = repeatItem.getSubMenu();
            if (subMenu2 != null) {
                repeatMode = currentRepeatMode();
                switch (repeatMode) {
                    case OFF :
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK :
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS :
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                modeItem = subMenu2.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * The list state is held until onResume rather than applied now.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable(STATE_LIST_STATE);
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
     * Marks a configuration change so onDestroy keeps playback running.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }
    /**
     * Saves list, dialog, progress and status state for onCreate. The info item is stored only
     * while a fetch is pending and the scroll offset only while the info dialog is showing, so
     * otherwise onCreate reads null and 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        View titleView;

        super.onSaveInstanceState(outState);
        titleView = null;
        // Also kept in listState, which onResume applies and clears.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable(STATE_LIST_STATE, listState);
        if (infoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, infoItem);
        }
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if ((showingTrackInfo) && (infoView != null)) {
            titleView = infoView.findViewById(R.id.scrollview);
            if (titleView != null) {
                infoScrollY = titleView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, infoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, infoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, infoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, infoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, infoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, infoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, infoDescription);
        outState.putBoolean(STATE_PROGRESS_PENDING, progressPending);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, expandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }
    /**
     * Binds the playback service with its START action and player type 1 unless already bound or
     * binding, registers the four receivers and binds the cache service. onStop undoes each step,
     * so every start is paired with one stop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        AdManager.start();
        ActionBarHelper.updateActionBar(getSupportActionBar(), actionBarColor);
        playbackSource = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!binding)) {
            binding = true;
            Intent intent = new Intent("net.mivorio.dev220232.app214731.soundboard.action.START");
            intent.putExtra("net.mivorio.dev220232.app214731.extra.PLAYER_TYPE", 1);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("net.mivorio.dev220232.app214731.broadcast.STATE_CHANGED");
            stateFilter.addAction("net.mivorio.dev220232.app214731.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("net.mivorio.dev220232.app214731.broadcast.POSITION_CHANGED");
            stateFilter.addAction("net.mivorio.dev220232.app214731.broadcast.TRACK_CHANGED");
            stateFilter.addAction("net.mivorio.dev220232.app214731.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Audio21581$AudioServiceReceiver(this);
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, stateFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneActionFilter = new IntentFilter("net.mivorio.dev220232.app214731.SetRingtoneService.RINGTONE_SET");
            ringtoneActionFilter.addAction("net.mivorio.dev220232.app214731.SetRingtoneService.ERROR");
            ringtoneActionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio21581$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneActionFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistActionFilter = new IntentFilter("net.mivorio.dev220232.app214731.Audio21581.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistActionFilter.addAction("net.mivorio.dev220232.app214731.Audio21581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistActionFilter.addAction("net.mivorio.dev220232.app214731.Audio21581.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistActionFilter.addAction("net.mivorio.dev220232.app214731.Audio21581.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistActionFilter.addAction("net.mivorio.dev220232.app214731.Audio21581.PlaylistManager.broadcast.ERROR");
            playlistActionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio21581$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistActionFilter);
            }
        }
        if (cacheReceiver == null) {
            cacheReceiver = new Audio21581$AudioCacheServiceReceiver(this);
            registerReceiver(cacheReceiver, CacheBroadcasts.filter());
        }
        // Bound on every start and unbound unconditionally in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        Analytics.startSession(this, "Soundboard");
    }
    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services and unregisters the receivers. Clearing titleView and seekBar makes
     * later lookups start fresh, and the spinner is removed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (expandable) {
            if (!Audio21581_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds while a bind is still pending too, since bindService has already registered the
        // connection.
        if (serviceBound || binding) {
            unbindService(playbackConnection);
            serviceBound = false;
            binding = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        titleView = null;
        seekBar = null;
        hideProgress();
        AdManager.stop();
        Analytics.endSession(this);
    }
    /**
     * When the user moves away from the activity, for example with Home, playback is stopped,
     * except during a configuration change.
     */
    @Override
    protected void onUserLeaveHint() {
        if ((audioService != null) && (!retainingInstance)) {
            if (audioService.isPlaying()) {
                Intent stopPlaybackIntent = new Intent(audioService.getStopAction());
                startService(stopPlaybackIntent);
            }
        }
    }
}
