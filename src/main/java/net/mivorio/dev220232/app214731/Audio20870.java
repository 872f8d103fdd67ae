/*
 * Sound-board screen that lists a playlist of tracks and drives playback through a bound
 * AudioService and an AudioCacheService. The playlist is either built directly from resource
 * arrays or, when those arrays describe expandable entries, loaded or expanded by
 * Audio20870_PlaylistManager, whose broadcasts return through the receiver classes registered in
 * onStart and unregistered in onStop. Clicks, context-menu groups and options items become intents
 * to the playback, cache, ringtone and playlist-manager services. Repeat mode is persisted in
 * shared preferences, while shuffle lives only on the playlist. Track info is fetched by a task
 * chosen in onPrepareDialog, and its results and dialog state are carried across recreation in the
 * instance-state bundle. configChanging, set in onRetainNonConfigurationInstance and cleared in
 * onPause, keeps playback running across configuration changes.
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

public class Audio20870 extends SherlockListActivity
        implements View.OnClickListener {

    // Dialogs
    private static final int DIALOG_TROUBLESHOOTING = 0;
    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Joined with BASE_NAME to form the playlist id used both for the directly built playlist and
     * for the expansion parameter sent to the manager.
     */
    private static final String PLAYLIST_PREFIX = "Audio20870/";
    private static final String BASE_NAME = "playlist_214731_220232_20870";
    /**
     * Actions understood by Audio20870_PlaylistManager; each is sent as an explicit intent to that
     * service together with the file name Audio20870_playlist.json.
     */
    private static final String EXPAND_ACTION = "net.mivorio.dev220232.app214731.Audio20870.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTION = "net.mivorio.dev220232.app214731.Audio20870.PlaylistManager.action.SAVE";
    private static final String LOAD_ACTION = "net.mivorio.dev220232.app214731.Audio20870.PlaylistManager.action.LOAD";

    private TextView titleView;
    TextView currentTimeView;
    private String statusText;
    private ImageView backgroundImage;

    /**
     * Added to adapter positions to get playlist indices; nothing in this class changes it from 0,
     * so list row n maps to playlist item n.
     */
    private int positionOffset = 0;

    // Asset/raw indexing
    Playlist playlist;

    /**
     * Inflated view of the track-info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track details shown by the track-info dialog; they are written into and read back from the
     * instance-state bundle so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's description area, captured in onSaveInstanceState and
     * re-applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * onPrepareDialog fills the track-info fields only while this is set; it is saved under
     * ShowingTrackInfo.
     */
    boolean showingTrackInfo;
    ActiveLoader activeLoader;
    /**
     * Running track-info loader, cancelled in onDestroy; it is null when none is running or after
     * an asset failed to open.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Item whose info is being fetched; it is saved under GettingTrackInfo so a recreated activity
     * can restart the fetch in onPrepareDialog.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Refresh action of the options menu. It is null before the menu exists or when the playlist
     * cannot be expanded, and the spinner can only be shown on it when non-null.
     */
    private MenuItem refreshItem;

    /**
     * Records a spinner request made before refreshItem existed, so onCreateOptionsMenu can show
     * the spinner once the menu is built.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh item stays in the menu; it is set whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Whether the resource arrays describe a playlist the manager must load or expand. In onCreate
     * it chooses between a manager load and a direct build, and in onStop it decides whether to
     * save.
     */
    private boolean playlistExpandable;

    /**
     * The cache receiver cancels the previous task before starting another, and onStop cancels it,
     * so at most one is referenced.
     */
    BoardCacheSyncTask cacheSyncTask;

    /**
     * True only between onRetainNonConfigurationInstance and the next onPause, while the activity
     * is torn down for a configuration change. onDestroy and onUserLeaveHint then keep playback
     * going.
     */
    private boolean configChanging;

    // List state
    private Parcelable listState;

    // Various
    boolean cacheServiceBound;
    /**
     * -1 means no theme has been chosen yet; onCreate then asks ActionBarHelper for one.
     */
    int colorIndex = -1;

    // Settings
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reused by setRepeatMode, so every repeat message goes through the same Toast instance.
     */
    private Toast toast = null;

    // Bound state preservation
    boolean bound = false;
    /**
     * Set as soon as bindService is called, before any connection callback. onStart then does not
     * bind a second time, and onStop unbinds even when the connection has not completed.
     */
    private boolean bindRequested = false;

    // Context menu enables
    private boolean ringtoneEnabled = true;
    /**
     * Toggles for the context-menu entries; they are all true here, and both onCreateContextMenu
     * and onContextItemSelected check them.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Blink phase of the time view
    boolean blinkVisible = false;

    // Library access objects
    AudioService audioService;
    /**
     * Cache service reference. When it is null, the cache actions in onContextItemSelected fall
     * back to intents that start the cache service.
     */
    AudioCacheService audioCacheService;
    /**
     * Cleared in onStop; while it is null the position broadcast goes to updateSeekBar instead.
     */
    SeekBar seekBar;
    private Audio20870$AudioServiceReceiver audioServiceReceiver;
    private Audio20870$SetRingtoneReceiver setRingtoneReceiver;
    private Audio20870$PlaylistManagerReceiver playlistManagerReceiver;
    private Audio20870$AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Created during construction of the activity, so it posts to the main thread; onPrepareDialog
     * uses it to report track-info errors after dialog preparation returns.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Shared by the onStart bind and the playTrack bind, and released by the single unbindService
     * in onStop.
     */
    private ServiceConnection audioConnection = new AudioServiceConnection( this ) ;

    /**
     * Bound in every onStart and unbound in every onStop, so those two calls must stay paired.
     */
    private ServiceConnection cacheConnection = new AudioCacheServiceConnection( this ) ;

    private ListenerHolder blinkHolder = new ListenerHolder( new PlaylistLoadCallback( this ) ) ;

    Runnable progressUpdater = new Audio20870ProgressUpdater( this ) ;

    /**
     * Builds share text for one item: the listening_to string, then the title and, in parentheses,
     * whichever of artist, album and year are non-empty, joined by commas. The URI follows when
     * the item allows it. For title Song, artist A, no album and year 1999, the result is the
     * listening_to text followed by "Song (A, 1999)". Without a title the URI alone follows
     * listening_to. A null item, or an item with an empty title and URI, gives an empty string,
     * which callers replace with the action-bar title.
     */
    private String describeItem(AudioItem pi) {
        String what = "";
        if (pi != null) {
            String listeningTo = getString(R.string.listening_to);
            String title = pi.getTitle();
            if (title != null && title.length() > 0) {
                what = listeningTo + " " + title;
                String artist = pi.getArtist();
                String album = pi.getAlbum();
                String year = pi.getYear();
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // A comma is added only when something precedes it; for example, album B with year
                // 1999 and no artist gives "(B, 1999)".
                if (haveArtist || haveAlbum || haveYear) {
                    what += " (";
                    if (haveArtist) {
                        what += artist;
                        if (haveAlbum) {
                            what += ", " + album;
                        }
                        if (haveYear) {
                            what += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        what += album;
                        if (haveYear) {
                            what += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        what += year;
                    }

                    what += ")";
                }

                // Only reached with a title; the untitled branch below shows the URI without
                // checking shareIncludesUri.
                if (pi.shareIncludesUri()) {
                    if (what.length() > 0) {
                        what += " ";
                    }
                    what += pi.getUri();
                }
            }
            else {
                String resourceName = pi.getUri();
                if (resourceName != null && resourceName.length() > 0) {
                    what = listeningTo + " " + pi.getUri();
                }
            }
        }
        return what;
    }

    /**
     * Asks SetRingtoneService to install playlist item index as the sound named by type, and the
     * outcome arrives later as a broadcast. External storage must be mounted, a playlist attached,
     * the index valid and the item not a live stream. If any of these fails, a toast names the
     * failing check and nothing is started.
     */
    private void setRingtone( int index, int type ) {
        String externalStorage = Environment.getExternalStorageState() ;
        if( Environment.MEDIA_MOUNTED.equals( externalStorage )) 	 {
            if( playlist != null ) {
                boolean validItem = playlist.isValidIndex( index ) ;
                AudioItem item = null ;
                if( validItem ) {
                    item = playlist.getItem( index ) ;
                }
                if( item != null ) {
                    // Live streams are refused before any intent is built; the toast names the
                    // sound type through describeRingtoneType.
                    if( item.getSource().isLiveStream() ) {
                        Toast.makeText( this,
                                        getString( R.string.unable_to_set_live_stream,
                                                   describeRingtoneType( type )), Toast.LENGTH_LONG ).show() ;
                        return ;
                    }
                    Intent i = new Intent( this, SetRingtoneService.class ) ;
                    i.putExtra( "net.mivorio.dev220232.app214731.SetRingtoneService.AUDIO_ITEM", item ) ;
                    // The playlist folder is sent alongside the item; onPrepareDialog joins the
                    // same folder with the URI to open assets.
                    i.putExtra( "net.mivorio.dev220232.app214731.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder() ) ;
                    i.putExtra( "net.mivorio.dev220232.app214731.SetRingtoneService.RINGTONE_TYPE", type ) ;
                    startService( i ) ;
                }
                else {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show() ;
                }
            }
            else {
                Toast.makeText( this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG ).show() ;
            }
        }
        else {
            Toast.makeText( this,
                            getString( R.string.unable_to_set_no_external_storage,
                                       describeRingtoneType( type )),
                            Toast.LENGTH_LONG ).show() ;
        }
    }

    /**
     * Shows playlist in the list. The first call creates the adapter, and later calls swap the
     * playlist on the existing adapter. Afterwards the list jumps to the row and pixel offset
     * stored by saveListPosition, so a refresh or reload lands where the user was. A null listView
     * does nothing.
     */
    void updateListAdapter( ListView listView ) {
        if( listView != null ) {
            if( getListAdapter() == null ) {
                setListAdapter( new PlaylistAdapter( this, playlist, R.layout.audio_list_row_audio20870 ));
            }
            else {
                PlaylistAdapter adapter = ( PlaylistAdapter ) getListAdapter() ;
                if( adapter != null ) {
                    adapter.setPlaylist( playlist ) ;
                }
            }

            SharedPreferences settings = getPreferences( MODE_PRIVATE ) ;
            if( settings != null ) {
                int index = settings.getInt( "listIndex", 0 ) ;
                int top = settings.getInt( "listTop", 0 ) ;
                // The defaults 0 and 0 put the first row at the top when no position was saved.
                getListView().setSelectionFromTop( index, top ) ;
            }

        }
    }

    /**
     * Stores the text, so it can be saved under StatusText, and writes it into the title view. The
     * view is looked up again whenever playTrack or onStop has cleared the cached reference.
     */
    void setStatusText( String statusText ) {
        this.statusText = statusText ;
        if( titleView == null ) {
            titleView = ( TextView ) findViewById( R.id.track_title ) ;
        }
        if( titleView != null ) {
            titleView.setText( statusText ) ;
        }
    }

    /**
     * Applies mode to whichever of the service and playlist exist. It also writes the mode name
     * under REPEAT_MODE in the preferences file read by getRepeatMode, so the choice outlives
     * both. A null or empty message shows no toast, which is how the options menu calls it.
     */
    private void setRepeatMode( RepeatMode mode, String message ) {
        if( audioService != null ) {
            audioService.setRepeatMode( mode ) ;
        }
        if( playlist != null ) {
            playlist.setRepeatMode( mode ) ;
        }
        SharedPreferences settings = getSharedPreferences("net.mivorio.dev220232.app214731.SoundBoardActivity", MODE_PRIVATE);
        if( settings != null ) {
            SharedPreferences.Editor editor = settings.edit();
            if( editor != null ) {
                editor.putString("REPEAT_MODE", mode.name() );
                // commit stores the value before returning, so getRepeatMode reads the new mode
                // right away.
                editor.commit() ;
            }
        }
        if( message != null && message.length() > 0 ) {
            if( message != null && message.length() > 0 ) {
                if( toast == null ) {
                    toast = Toast.makeText( this, "", Toast.LENGTH_SHORT ) ;
                }
                if( toast != null ) {
                    toast.setText( message ) ;
                    toast.show() ;
                }
            }
        }
    }

    // Currently does nothing.
    static boolean updateSeekBar() {
        return false ;
    }

    /**
     * True only when the cache service is connected, uri is non-empty, and the file at the cache
     * service's path for uri exists. A missing service or an empty uri short-circuits before any
     * file check.
     */
    static boolean isCached( Audio20870 activity, String uri ) {
        return activity.audioCacheService != null && uri != null && uri.length() > 0
                && new File( activity.audioCacheService.getFilePath( uri ) ).exists() ;
    }

    /**
     * Starts playback of playlist item index. The playlist's current index is moved first, then
     * the playlist is handed to the service and the play intent names the same index. The item is
     * read from the list adapter, and nothing is sent when it is null or the service is missing.
     * Autoplay is switched off before the play intent goes out.
     */
    private void playTrack( int index ) {
        if( playlist != null ) {
            playlist.setCurrentIndex( index );
        }
        AudioItem item = ( AudioItem ) getListAdapter().getItem( index ) ;
        if( item != null && audioService != null ) {
            audioService.setPlaylist(playlist);
            audioService.notifyPlaylistChanged();
            audioService.setAutoPlay(false) ;
            Intent i = new Intent(audioService.getPlayAction());
            i.putExtra("net.mivorio.dev220232.app214731.extra.TRACK_INDEX", index );
            startService(i);
            // Dropped so the next setStatusText looks up the title view afresh.
            titleView = null ;
            // Now make sure it's bound so we have local data.
            if( !bound ) {
                bindRequested = true;
                // Binds with the play intent itself; bindRequested tells onStop to unbind this
                // connection.
                bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    // Hands the playlist to the audio service, keeping the service's current track selected when the lists match.
    static void attachPlaylist( Audio20870 activity, Playlist playlist ) {
        // If the service already holds a list matching this activity's playlist, the index is left
        // alone and only shuffle is copied. If it holds a list with a different identity, nothing
        // is handed over at all. For the same list in a new form, the service's current item is
        // located in the new list. For example, with the service on index 5 playing item X and X
        // now at 7, the isSame test fails at 5, indexOf finds 7, and the playlist's current index
        // becomes 7.
        if( activity.audioService != null && playlist != null ) {
            Playlist currentPlaylist = activity.audioService.getPlaylist() ;
            if( currentPlaylist != null ) {
                Playlist.prepare() ;
                if( !currentPlaylist.matches( activity.playlist ) ) {
                    if( !currentPlaylist.isSamePlaylist( playlist ) ) {
                        // A list that is not this playlist stays in the service untouched.
                        return ;
                    }
                    int track = currentPlaylist.getCurrentIndex() ;
                    if( track == -1 || !AudioItem.isSame( playlist.getItem( track ), activity.audioService.getCurrentItem() ) ) {
                        // Current track is not valid. Try to find the currently playing track.
                        AudioItem currentItem = activity.audioService.getCurrentItem() ;
                        if( currentItem != null ) {
                            track = playlist.indexOf( currentItem ) ;
                            if( track == -1 ) {
                                // Falls back to matching by URI when indexOf finds no equal item.
                                track = playlist.indexOfUri( currentItem.getUri() ) ;
                            }
                        }
                        else {
                            track = -1 ;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the playlist's own
                    // current index.
                    if( playlist.isValidIndex( track ) ) {
                        playlist.setCurrentIndex( track ) ;
                    }
                }
                // Whenever the service had a list, its shuffle order overrides the playlist's.
                playlist.setShuffleMode( activity.audioService.getShuffleMode() ) ;
            }
            activity.audioService.setPlaylist( playlist ) ;
            activity.audioService.notifyPlaylistChanged() ;
        }
    }

    // Currently does nothing.
    static boolean updateNowPlayingText() {
        return false ;
    }

    /**
     * Maps a RingtoneManager type to its display string for toasts. Any other value throws
     * IllegalArgumentException; the callers here pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String describeRingtoneType( int type ) {
        String typeDescription = null ;
        switch( type ) {
        case RingtoneManager.TYPE_ALARM:
            typeDescription = getString( R.string.alarm_sound ) ;
            break ;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeDescription = getString( R.string.notification_sound ) ;
            break ;
        case RingtoneManager.TYPE_RINGTONE:
            typeDescription = getString( R.string.ringtone ) ;
            break ;
        default:
            throw new IllegalArgumentException( "Invalid type: " + type ) ;
        }
        return typeDescription ;
    }

    // Currently does nothing.
    static boolean updateCacheState() {
        return false ;
    }

    /**
     * Clears the pending track-info item and returns null, the field's new value.
     */
    static AudioItem clearPendingTrackInfoItem( Audio20870 activity ) {
        activity.pendingTrackInfoItem = null ;
        return null ;
    }

    // Currently does nothing.
    static boolean updateCurrentTrack() {
        return false ;
    }

    /**
     * Resets the dialog scroll offset and returns the new value, 0.
     */
    static int resetTrackInfoScrollY( Audio20870 activity ) {
        activity.trackInfoScrollY = 0 ;
        return 0 ;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. Only a parameter
     * playlist is sent, carrying the id, manual expand mode, current shuffle and repeat, and this
     * class as owner, together with the ids of the file, title, description and type arrays. The
     * manager is asked to save the result to Audio20870_playlist.json. It answers with a broadcast
     * that the playlist-manager receiver uses to stop the spinner shown here.
     */
    final void expandPlaylist() {
        Intent intent = new Intent( EXPAND_ACTION, null, this, Audio20870_PlaylistManager.class ) ;
        // Create a playlist just to pass the type across
        Playlist param = new PlaylistExpander( this ).setId( PLAYLIST_PREFIX + BASE_NAME )
                .setExpandMode( ExpandMode.MANUAL )
                .setShuffleMode( getShuffleMode() )
                .setRepeatMode( getRepeatMode() )
                .setOwner( getClass().getName() ).build() ;
        if( param != null ) {
            intent.putExtra( "net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST", param ) ;
            intent.putExtra( "net.mivorio.dev220232.app214731.PlaylistManager.extra.FILES_RES_ID", R.array.Audio20870_track_files ) ;
            intent.putExtra( "net.mivorio.dev220232.app214731.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio20870_track_titles ) ;
            intent.putExtra( "net.mivorio.dev220232.app214731.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio20870_track_descriptions ) ;
            intent.putExtra( "net.mivorio.dev220232.app214731.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio20870_track_types ) ;
            intent.putExtra( "net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", "Audio20870_playlist.json" ) ;
            intent.putExtra( "net.mivorio.dev220232.app214731.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true ) ;
            startService( intent ) ;
            // Mark it as expanding.
            showRefreshProgress();
        }
        else {
            // A failed build leaves the current playlist in place and redraws the list with it.
            Toast.makeText( this, "Unable to expand playlist." , Toast.LENGTH_LONG ).show() ;
            // Update the adapter to the one without expansion
            updateListAdapter( getListView() ) ;
        }

    }

    /**
     * Forgets the track-info task without cancelling it and returns null.
     */
    static TrackInfoLoader clearTrackInfoTask( Audio20870 activity ) {
        activity.trackInfoTask = null ;
        return null ;
    }

    /**
     * Reads the persisted repeat mode from the preferences file that setRepeatMode writes,
     * defaulting to OFF when nothing is stored. RepeatMode.valueOf either returns a constant or
     * throws IllegalArgumentException for an unknown name. The playlist, service and OFF fallbacks
     * below are therefore reached only when getSharedPreferences returns null.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null ;
        SharedPreferences settings = getSharedPreferences( "net.mivorio.dev220232.app214731.SoundBoardActivity", 0 );
        if( settings != null ) {
            String repeatModeName = settings.getString( "REPEAT_MODE", RepeatMode.OFF.name() ) ;
            repeatMode = RepeatMode.valueOf(repeatModeName);
        }
        if( repeatMode == null ) {
            if( playlist != null ) {
                repeatMode = playlist.getRepeatMode() ;
            }
            else if( audioService != null ) {
                repeatMode = audioService.getRepeatMode() ;
            }
            else {
                repeatMode = RepeatMode.OFF ;
            }
        }
        return repeatMode ;
    }

    /**
     * Shuffle is not persisted. The playlist's order is used first, then the service's, and
     * SEQUENTIAL when neither exists.
     */
    final PlayOrder getShuffleMode() {
        PlayOrder playOrder = null ;
        if( playOrder == null ) {
            if( playlist != null ) {
                playOrder = playlist.getShuffleMode() ;
            }
            else if( audioService != null ) {
                playOrder = audioService.getShuffleMode() ;
            }
            else {
                playOrder = PlayOrder.SEQUENTIAL ;
            }
        }
        return playOrder ;
    }

    /**
     * Stores the first visible row and its pixel offset from the top under listIndex and listTop
     * in this activity's private preferences. For example, row 12 scrolled 30 pixels above the top
     * saves 12 and -30, which updateListAdapter later passes to setSelectionFromTop. With no child
     * views the offset is saved as 0.
     */
    private void saveListPosition() {
        int index = getListView().getFirstVisiblePosition();
        View topView = getListView().getChildAt(0);
        int top = topView == null ? 0 : topView.getTop() ;

        SharedPreferences settings = getPreferences( MODE_PRIVATE ) ;
        if( settings != null ) {
            SharedPreferences.Editor editor = settings.edit() ;
            if( editor != null ) {
                editor.putInt( "listIndex", index ) ;
                editor.putInt( "listTop", top ) ;
                editor.commit() ;
            }
        }
    }

    /**
     * Writes the elapsed-time text, looking up the time view once and then reusing it; a layout
     * without that view ignores the call.
     */
    static void setCurrentTimeText( Audio20870 activity, String text ) {
        if( activity.currentTimeView == null ) {
            activity.currentTimeView = ( TextView ) activity.findViewById( R.id.time_current ) ;
        }
        if( activity.currentTimeView != null ) {
            activity.currentTimeView.setText( text ) ;
        }
    }

    /**
     * True only when the service is connected, a playlist is loaded and the service's playlist is
     * the same list. The receivers, prev and next, and the context menu use it to choose between
     * the service and the local playlist.
     */
    final boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) ;
    }

    /**
     * Builds a text/plain ACTION_SEND intent describing what is playing. With a current service
     * track it uses the now-playing title, unless that equals the no_track string, plus the URI if
     * the item allows it. Otherwise it describes the playlist's current item through describeItem.
     * If that still leaves nothing, it uses the listening_to text and the action-bar title for
     * colorIndex. For example, a service playing title T whose item hides its URI gives
     * listening_to followed by T.
     */
    private Intent buildShareIntent() {
        String listeningTo = "" ;
        if( audioService != null && audioService.hasCurrentTrack() ) {
            String channel = audioService.getNowPlayingTitle() ;
            if( channel != null && channel.length() > 0 &&
                !channel.equals( getString( R.string.no_track ))) {
                listeningTo = getString( R.string.listening_to ) + " " + channel ;
            }
            AudioItem item = audioService.getCurrentItem() ;
            if( item != null && item.shareIncludesUri() ) {
                if( listeningTo.length() > 0 ) {
                    listeningTo += " " ;
                }
                listeningTo += item.getUri() ;
            }
        }
        else if( playlist != null ){
            int index = playlist.getCurrentIndex() ;
            // -1 means no current item, which leaves the text empty for the fallback below.
            if( index != -1 ) {
                AudioItem item = playlist.getCurrentItem() ;
                listeningTo = describeItem( item ) ;
            }
        }
        if( listeningTo.length() == 0 ) {
            // Put the station title in it
            String shareTitle = ActionBarHelper.getTitle( this, colorIndex ) ;
            listeningTo = getString( R.string.listening_to ) + " "  ;
            listeningTo += shareTitle ;
        }
        Intent send = new Intent( Intent.ACTION_SEND ) ;
        send.setType( "text/plain" ) ;
        send.putExtra( Intent.EXTRA_TEXT, listeningTo ) ;
        return send ;
    }

    /**
     * Replaces the refresh item with an indeterminate progress view. Before the menu exists it
     * only sets progressPending, which onCreateOptionsMenu and the saved state carry forward.
     */
    private void showRefreshProgress() {
        if( refreshItem != null ) {
            refreshItem.setActionView( R.layout.actionbar_indeterminate_progress ) ;
            progressPending = false ;
        }
        else {
            progressPending = true ;
        }
    }

    /**
     * Restores the plain refresh item and drops any pending request, so a spinner requested before
     * the menu existed will not appear later.
     */
    final void hideRefreshProgress() {
        if( refreshItem != null  ) {
            refreshItem.setActionView( null ) ;
        }
        progressPending = false ;
    }

    /**
     * Sends the current playlist to the manager to be written to Audio20870_playlist.json. It is
     * called after a load and from onStop; the manager's PLAYLIST_SAVED reply passes through the
     * receiver without action.
     */
    final void savePlaylist() {
        Intent intent = new Intent( SAVE_ACTION, null, this, Audio20870_PlaylistManager.class ) ;
        intent.putExtra( "net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", "Audio20870_playlist.json" ) ;
        intent.putExtra( "net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST", playlist ) ;
        startService( intent ) ;
    }

    /**
     * Forgets the active loader and returns null.
     */
    static ActiveLoader clearActiveLoader( Audio20870 activity ) {
        activity.activeLoader = null ;
        return null ;
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data ) ;
    }

    @Override
    public void onBackPressed() {
        // AdManager is told before the default back handling finishes the activity.
        AdManager.onBackPressed( this ) ;
        super.onBackPressed() ;
    }

    /**
     * Dispatches the player buttons by view id. Play hands the playlist to the service and starts
     * its current index, or 0 without a playlist. Pause and stop only send service actions. Prev
     * and next go to the service when it plays this playlist, and otherwise move the playlist's
     * own index and redraw the list. Shuffle toggles the playlist only, and repeat cycles through
     * the modes with a toast at each step.
     */
    @Override
    public void onClick( View v ) {
        if( v != null ) {
            int id = v.getId() ;
            if( id == R.id.play ) {
                if( audioService != null ) {
                    audioService.setPlaylist(playlist) ;
                    audioService.notifyPlaylistChanged();
                    Intent i = new Intent(audioService.getPlayAction());
                    i.putExtra("net.mivorio.dev220232.app214731.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    // Sent with the same value the onStart bind uses.
                    i.putExtra("net.mivorio.dev220232.app214731.extra.PLAYER_TYPE", 1 ) ;
                    startService(i);
                    Analytics.trackEvent( "Soundboard", "Play", "Audio20870" );
                }
            }
            else if( id == R.id.pause ) {
                if( audioService != null ) {
                    startService(new Intent(audioService.getPauseAction()));
                }
            }
            else if( id == R.id.stop ) {
                if( audioService != null ) {
                    startService(new Intent(audioService.getStopAction()));
                }
            }
            else if( id == R.id.prev ) {
                if( isPlayingPlaylist() ) {
                    startService(new Intent(audioService.getPreviousAction()));
                }
                else if( playlist != null ) {
                    playlist.previous() ;
                    BaseAdapter baseAdapter = ( BaseAdapter ) getListAdapter();
                    if( baseAdapter != null ) {
                        baseAdapter.notifyDataSetChanged() ;
                    }
                }
                else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show() ;
                }
            }
            else if( id == R.id.next ) {
                if( isPlayingPlaylist() ) {
                    startService(new Intent(audioService.getNextAction()));
                }
                else if( playlist != null ) {
                    playlist.next( AdvanceMode.MANUAL ) ;
                    BaseAdapter baseAdapter = ( BaseAdapter ) getListAdapter();
                    if( baseAdapter != null ) {
                        baseAdapter.notifyDataSetChanged() ;
                    }
                }
                else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show() ;
                }
            }
            else if( id == R.id.indicator_shuffle_box ) {
                PlayOrder playOrder = getShuffleMode() ;
                if( playOrder == PlayOrder.SEQUENTIAL ) {
                    playOrder = PlayOrder.SHUFFLE ;
                }
                else {
                    playOrder = PlayOrder.SEQUENTIAL ;
                }
                // The new order is only set on the playlist; it is not written to preferences or
                // sent to the service here.
                if( playlist != null ) {
                    playlist.setShuffleMode( playOrder ) ;
                }
            }
            else if( id == R.id.indicator_repeat_box ) {
                // Each tap moves to the next mode: OFF becomes ONE_TRACK, ONE_TRACK becomes
                // ALL_TRACKS, and ALL_TRACKS becomes OFF.
                RepeatMode repeatMode = getRepeatMode() ;
                switch( repeatMode ) {
                case OFF:
                    setRepeatMode( RepeatMode.ONE_TRACK, "Repeating current song." ) ;
                    break ;
                case ALL_TRACKS:
                    setRepeatMode( RepeatMode.OFF, "Repeat is off." ) ;
                    break ;
                case ONE_TRACK:
                    setRepeatMode( RepeatMode.ALL_TRACKS, "Repeating all songs." ) ;
                    break ;
                default:
                    break ;
                }
            }
        }
    }

    /**
     * Carries out a context-menu choice. The item id is the adapter position set in
     * onCreateContextMenu, turned back into a playlist index with positionOffset, and the group id
     * selects the action. Groups 1 to 4 are the ringtone, notification, alarm and share entries
     * added there. Handled groups return true, while unknown groups and items with id -1 go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected( android.view.MenuItem item ) {
        boolean handled ;
        int position = item.getItemId();
        // Don't handle this event here, for example, when the sub-menu item is
        // invoked.
        if (position != -1) {
            /** Position in the adapter. */
            int index = positionOffset + position;
            switch( item.getGroupId() ) {
            case 1:
                if( ringtoneEnabled ) {
                    setRingtone( index, RingtoneManager.TYPE_RINGTONE ) ;
                }
                break ;
            case 2:
                if( notificationEnabled ) {
                    setRingtone( index, RingtoneManager.TYPE_NOTIFICATION ) ;
                }
                break ;
            case 3:
                if( alarmEnabled ) {
                    setRingtone( index, RingtoneManager.TYPE_ALARM ) ;
                }
                break ;
            case 4:
                // Share
                if( shareEnabled ) {
                    Intent send = null ;
                    if( playlist != null ) {
                        AudioItem audioItem = playlist.getItem( index ) ;
                        if( audioItem != null ) {
                            String what = describeItem(audioItem) ;
                            // Empty text from describeItem falls back to the action-bar title, as
                            // in buildShareIntent.
                            if( what.length() == 0 ) {
                                // Put the station title in it
                                String shareTitle = ActionBarHelper.getTitle( this, colorIndex ) ;
                                what = getString( R.string.listening_to ) + " "  ;
                                what += shareTitle ;
                            }
                            send = new Intent( Intent.ACTION_SEND ) ;
                            send.setType( "text/plain" ) ;
                            send.putExtra( Intent.EXTRA_TEXT, what ) ;
                        }
                        else {
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show() ;
                        }
                    }
                    else {
                        Toast.makeText( this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG ).show() ;
                    }
                    if( send != null ) {
                        startActivity( send ) ;
                    }
                }
                break ;
            case 6:
                // Show Track Info
                if( playlist != null ) {
                    AudioItem audioItem = playlist.getItem( index ) ;
                    if( audioItem != null ) {
                        audioItem.getSource().isLiveStream() ;
                        // The item is parked in pendingTrackInfoItem because showDialog passes
                        // onPrepareDialog no item; the fetch starts there.
                        pendingTrackInfoItem = audioItem ;
                        showDialog( DIALOG_TRACK_INFO_PROGRESS ) ;
                    }
                }
                break ;
            case 11:
                // Play
                if( playlist != null ) {
                    AudioItem audioItem = playlist.getItem( index ) ;
                    // Only cacheable, non-live items are downloaded. The last download argument is
                    // true here, matching the AUTOPLAY extra of the intent fallback, and both are
                    // false for the plain download in group 12.
                    if( audioItem != null && audioItem.isCacheable() && !audioItem.getSource().isLiveStream() ) {
                        // With the cache service connected the call is direct; otherwise a
                        // DOWNLOAD intent starts the cache service.
                        if( audioCacheService != null ) {
                            audioCacheService.download( audioItem.getUri(), false, true ) ;
                        }
                        else {
                            Intent intent = new Intent( "net.mivorio.dev220232.app214731.AudioCache.action.DOWNLOAD" ) ;
                            intent.putExtra( "net.mivorio.dev220232.app214731.extra.FROM_URI", audioItem.getUri() ) ;
                            intent.putExtra( "net.mivorio.dev220232.app214731.extra.AUTOPLAY", true ) ;
                            startService( intent ) ;
                        }
                        Analytics.trackEvent( "Soundboard", "Play", "Audio20870" );
                    }
                }
                break ;
            case 12:
                // Download
                if( playlist != null ) {
                    AudioItem audioItem = playlist.getItem( index ) ;
                    if( audioItem != null && audioItem.isCacheable() && !audioItem.getSource().isLiveStream() ) {
                        if( audioCacheService != null ) {
                            audioCacheService.download( audioItem.getUri(), false, false ) ;
                        }
                        else {
                            Intent intent = new Intent( "net.mivorio.dev220232.app214731.AudioCache.action.DOWNLOAD" ) ;
                            intent.putExtra( "net.mivorio.dev220232.app214731.extra.FROM_URI", audioItem.getUri() ) ;
                            intent.putExtra( "net.mivorio.dev220232.app214731.extra.AUTOPLAY", false ) ;
                            startService( intent ) ;
                        }
                    }
                }
                break ;
            case 13:
                // Cancel Download
                if( playlist != null && audioCacheService != null ) {
                    AudioItem audioItem = playlist.getItem( index ) ;
                    if( audioItem != null ) {
                        audioCacheService.cancelDownload( audioItem.getUri() ) ;
                    }
                }
                break ;
            case 14: // Play off preview button
                playTrack( index ) ;
                Analytics.trackEvent( "Soundboard", "Play", "Audio20870" );
                break ;
            case 15:
                // Play (independent of cache) ;
                playTrack( index ) ;
                Analytics.trackEvent( "Soundboard", "Play", "Audio20870" );
                break ;
            case 16:
                // Pause
                if( audioService != null && playlist != null ) {
                    boolean haveRemaining = false ;
                    // Pause acts only when the service plays this playlist and the chosen row is
                    // its current item; otherwise the choice does nothing.
                    if( playlist.isSamePlaylist( audioService.getPlaylist() )) {
                        haveRemaining = playlist.isCurrentIndex( index ) ;
                    }
                    if( haveRemaining ) {
                        audioService.notifyPlaylistChanged() ;
                        audioService.setAutoPlay( false ) ;
                        startService( new Intent( audioService.getPauseAction() )) ;
                    }
                }
                break ;
            case 17:
                // Stop
                if( audioService != null && playlist != null ) {
                    boolean haveRemaining = false ;
                    // Same test as pause: the row must be the current item of the list the service
                    // plays.
                    if( playlist.isSamePlaylist( audioService.getPlaylist() )) {
                        haveRemaining = playlist.isCurrentIndex( index ) ;
                    }
                    if( haveRemaining ) {
                        audioService.notifyPlaylistChanged() ;
                        audioService.setAutoPlay( false ) ;
                        startService( new Intent( audioService.getStopAction() )) ;
                    }
                }
                break ;
            case 18:
                // Play Next
                if( audioService != null && playlist != null ) {
                    boolean removed = false ;
                    boolean haveRemaining = false ;
                    if( playlist.isSamePlaylist( audioService.getPlaylist() )) {
                        haveRemaining = playlist.isCurrentIndex( index ) ;
                    }
                    // For the current item, the service position is reset as well as the cached
                    // progress. For any other item, only the cached progress for its entry is set
                    // to 0. The list is redrawn when either happened.
                    if( haveRemaining ) {
                        audioService.notifyPlaylistChanged() ;
                        audioService.setAutoPlay( false ) ;
                        audioService.resetPosition() ;
                        if( audioCacheService != null ) {
                            audioCacheService.setProgress(playlist.getEntry(index), 0);
                        }
                        removed = true ;
                    }
                    else if( audioCacheService != null ) {
                        // We need to remove the item from the cache.
                        audioCacheService.setProgress(playlist.getEntry(index), 0) ;
                        removed = true ;
                    }
                    if( removed ) {
                        BaseAdapter baseAdapter = ( BaseAdapter ) getListAdapter();
                        if( baseAdapter != null ) {
                            baseAdapter.notifyDataSetChanged() ;
                        }
                    }
                }
                break ;
            case 19:
                // Remove from Cache
                if( playlist != null ) {
                    AudioItem audioItem = playlist.getItem( index ) ;
                    if( audioItem != null ) {
                        // The DELETE intent is the fallback when the cache service is not
                        // connected.
                        if( audioCacheService != null ) {
                            audioCacheService.deleteCachedFile( audioItem.getUri() ) ;
                        }
                        else {
                            Intent intent = new Intent( "net.mivorio.dev220232.app214731.AudioCache.action.DELETE" ) ;
                            intent.putExtra( "net.mivorio.dev220232.app214731.extra.FROM_URI", audioItem.getUri() ) ;
                            startService( intent ) ;
                        }
                    }
                }
                break ;
            default:
                // Unknown groups return here, skipping handled = true.
                return super.onContextItemSelected(item);
            }
            handled = true ;
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the theme, list, background and restored state, then obtains the playlist in one of
     * three ways. It leaves a manager load or expansion that is already running alone, asks the
     * manager to load the saved playlist, or builds the playlist directly from the resource arrays
     * when they hold nothing to expand.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        Analytics.init( this ) ;

        // colorIndex is -1 on a fresh instance, so a theme index is chosen once per instance.
        if( colorIndex == -1 ) {
            colorIndex = ActionBarHelper.getThemeIndex( this );
        }
        ActionBar actionBar = getSupportActionBar() ;
        if( actionBar != null ) {
            ActionBarHelper.setHomeEnabled( actionBar, false ) ;
            ActionBarHelper.applyTheme( actionBar, colorIndex );
        }

        ListView listView = getListView();

        // Set up background image.
        registerForContextMenu( listView ) ;
        backgroundImage = ( ImageView ) findViewById( R.id.background_image ) ;
        if( backgroundImage != null ) {
            backgroundImage.setImageResource( R.drawable.audio20870_background_image ) ;
        }
        View backgroundFrosting = findViewById( R.id.background_frosting ) ;
        if( backgroundFrosting != null ) {
            backgroundFrosting.setBackgroundColor( 0x7f333333 ) ;
        }

        boolean restoringTrackInfo ;
        if( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" ) ;
            pendingTrackInfoItem = ( AudioItem ) savedInstanceState.getParcelable( "GettingTrackInfo" ) ;
            // Track-info state counts as restored when a fetch was in progress or the dialog was
            // showing.
            restoringTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo ;
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" ) ;
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" ) ;
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" ) ;
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" ) ;
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" ) ;
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" ) ;
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 ) ;
            statusText = savedInstanceState.getString( "StatusText" ) ;
            if( statusText != null ) {
                // setStatusText stores the same value again and puts it into the title view.
                setStatusText( statusText ) ;
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" ) ;
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" ) ;
        }
        else {
            restoringTrackInfo = false ;
        }

        // While the manager is still loading or expanding, no new request is sent and its
        // broadcast is awaited instead.
        if( Audio20870_PlaylistManager.isLoadingOrExpanding( this )) {
            // Without saved state the flags are recomputed; with saved state they were just
            // restored above.
            if( savedInstanceState == null ) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable( this,
                                                                 R.array.Audio20870_track_types,
                                                                 R.array.Audio20870_track_files ) ;
            }
            // Check for expanding
            if( Audio20870_PlaylistManager.isExpanding( this )) {
                showRefreshProgress();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio20870_track_types,
                                                 R.array.Audio20870_track_files ) ;
            if( playlistExpandable ) {
                needRefreshAction = true ;
                // The load request carries this age limit, which drops to 0 when track info is
                // shown or being restored.
                long maxAgeMillis = 86400000L ;	// 24 hours / 1 day
                if( showingTrackInfo || restoringTrackInfo ) {
                    maxAgeMillis = 0 ;
                }
                Intent intent = new Intent( LOAD_ACTION, null, this, Audio20870_PlaylistManager.class ) ;
                intent.putExtra( "net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", "Audio20870_playlist.json" ) ;
                intent.putExtra( "net.mivorio.dev220232.app214731.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis ) ;
                startService( intent ) ;
            }
            else {
                // With nothing to expand, the playlist is built here from the four resource arrays
                // and shown at once, without the manager.
                playlist = new PlaylistExpander( this ).setId( PLAYLIST_PREFIX + BASE_NAME )
                                                                   .setTracks( this, R.array.Audio20870_track_files,
                                                                       R.array.Audio20870_track_titles,
                                                                       R.array.Audio20870_track_descriptions,
                                                                       R.array.Audio20870_track_types )
                                                                   .setExpandMode( ExpandMode.MANUAL )
                                                                   .setShuffleMode( getShuffleMode() )
                                                                   .setRepeatMode( getRepeatMode() )
                                                                   .setOwner( getClass().getName() )
                                                                   .build() ;
                updateListAdapter( listView ) ;
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setup( this, ( LinearLayout ) findViewById( R.id.contentLayout )) ;
        AppStartup.checkLauncherIntent( this ) ;
    }

    /**
     * Builds the long-press menu for a valid row. The header is the item title, groups 1 to 4 hold
     * the enabled ringtone, notification, alarm and share entries, and TrackContextMenu.addEntries
     * adds further entries, told whether this row is the service's current item. Item ids are the
     * raw adapter position, which onContextItemSelected offsets again.
     */
    @Override
    public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo ) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position + positionOffset;

        if( playlist != null && playlist.isValidIndex( position ) ) {
            AudioItem audioItem = playlist.getItem( position ) ;
            if( audioItem != null ) {
                menu.setHeaderTitle(audioItem.getTitle());
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if( ringtoneEnabled ) {
                menu.add( 1, info.position, 0, R.string.audio_context_menu_ringtone ) ;
            }
            if( notificationEnabled ) {
                menu.add( 2, info.position, 0, R.string.audio_context_menu_notification_sound ) ;
            }
            if( alarmEnabled ) {
                menu.add( 3, info.position, 0, R.string.audio_context_menu_alarm_sound ) ;
            }
            if( shareEnabled ) {
                menu.add( 4, info.position, 0, R.string.audio_context_menu_share ) ;
            }
            TrackContextMenu.addEntries( menu, info.position, audioItem, isPlayingPlaylist() && playlist.isCurrentIndex( position ) ) ;
        }
    }

    /**
     * Creates each dialog once per id: the troubleshooting dialog from DialogFactory, the
     * track-info alert around an inflated view kept in trackInfoView, and an indeterminate
     * progress dialog with its own cancel listener. Filling and loading happen in onPrepareDialog,
     * which runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null ;
        switch( id ) {
        case DIALOG_TROUBLESHOOTING:
            dialog = DialogFactory.createDialog( this );
            break;
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null ) ;
            dialog = new AlertDialog.Builder( this )
                        .setTitle( R.string.track_info_dialog_title )
                        .setView( trackInfoView )
                        .setPositiveButton( R.string.ok, new TrackInfoOkListener( this ) )
                        .setOnCancelListener( new TrackInfoCancelListener( this ) )
                        .create() ;
            break ;
        case DIALOG_TRACK_INFO_PROGRESS:
            ProgressDialog progressDialog = new ProgressDialog( this ) ;
            dialog = progressDialog ;
            progressDialog.setMessage( getString( R.string.getting_track_info )) ;
            progressDialog.setIndeterminate( true ) ;
            progressDialog.setOnCancelListener( new TrackInfoProgressCancelListener( this ) ) ;
            break ;
        default:
            dialog = super.onCreateDialog( id ) ;
            break ;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, wires the share provider and decides whether the refresh item
     * exists. The share intent is built once here, so it reflects what was playing when the menu
     * was created. For an expandable playlist the refresh item is kept and any spinner requested
     * earlier is applied. Otherwise the item is removed and refreshItem cleared, so
     * showRefreshProgress only records a pending flag.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater inflater = getSupportMenuInflater();
        int menuResource = R.menu.soundboard_list_options_menu ;
        inflater.inflate( menuResource, menu );
        if( shareMenuEnabled ) {
            MenuItem menuItem ;
            menuItem = menu.findItem( R.id.share ) ;
            if( menuItem != null ) {
                ShareActionProvider provider = ( ShareActionProvider ) menuItem.getActionProvider() ;
                provider.setShareHistoryFileName( "share_history.xml" ) ;
                provider.setShareIntent( buildShareIntent() ) ;
            }
        }
        else {
            menu.removeItem( R.id.share ) ;
        }
        ActionBarHelper.addMenuItems( inflater, menu ) ;

        if( needRefreshAction ) {
            refreshItem = menu.findItem( R.id.refresh ) ;
            if( progressPending ) {
                showRefreshProgress();
            }
        }
        else {
            refreshItem = null ;
            menu.removeItem( R.id.refresh ) ;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stop playback unless the activity is being recreated for a configuration change.
        if( audioService != null ) {
            if( !configChanging && audioService.isPlaying() ) {
                startService(new Intent(audioService.getStopAction()));
            }
        }
        // The running fetch is cancelled and forgotten, along with the item it was for.
        if( trackInfoTask != null ) {
            trackInfoTask.cancel( true ) ;
            trackInfoTask = null ;
        }
        pendingTrackInfoItem = null ;
        audioService = null ;
        // Both the image and background drawables are dropped, so the view no longer holds them
        // after destruction.
        if( backgroundImage != null ) {
            backgroundImage.setImageDrawable( null ) ;
            backgroundImage.setBackgroundDrawable( null ) ;
            backgroundImage = null ;
        }

    }

    /**
     * A tap plays the row at once through playTrack; the index guard only skips negative
     * positions.
     */
    @Override
    protected void onListItemClick( ListView l, View v, int position, long id ) {
        int index = positionOffset + position ;
        if( index >= 0 ) {
            // Play immediately, instead of showing options menu.
            playTrack( index ) ;
            Analytics.trackEvent( "Soundboard", "Play", "Audio20870" );
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Handles the player items. Shuffle and repeat items count as handled only when a playlist
     * exists; otherwise the item falls through to ActionBarHelper.handleMenuItem and then the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean handled = false ;
        switch( item.getItemId() ) {
        case R.id.stop:
            if( audioService != null ) {
                startService(new Intent(audioService.getStopAction()));
            }
            handled = true ;
            break ;
        case R.id.refresh:
            // Get the original list and expand it again.
            saveListPosition() ;
            expandPlaylist();
            Analytics.trackEvent( "Soundboard", "Refresh", "Audio20870" );
            Analytics.trackEvent( "Soundboard", "Refresh", null );
            handled = true ;
            break ;
        case R.id.share:
            startActivity( buildShareIntent() ) ;
            handled = true ;
            break ;
        case R.id.shuffle_mode_on: {
            PlayOrder playOrder = PlayOrder.SHUFFLE ;
            if( playlist != null ) {
                playlist.setShuffleMode( playOrder ) ;
                handled = true ;
            }
            break ;
        }
        case R.id.shuffle_mode_off: {
            PlayOrder playOrder = PlayOrder.SEQUENTIAL ;
            if( playlist != null ) {
                playlist.setShuffleMode( playOrder ) ;
                handled = true ;
            }
            break ;
        }
        case R.id.repeat_mode_all:
            if( playlist != null ) {
                // No message is passed, so menu choices show no toast, unlike the repeat button.
                setRepeatMode( RepeatMode.ALL_TRACKS, null ) ;
                handled = true ;
            }
            break ;
        case R.id.repeat_mode_off:
            if( playlist != null ) {
                setRepeatMode( RepeatMode.OFF, null ) ;
                handled = true ;
            }
            break ;
        case R.id.repeat_mode_single:
            if( playlist != null ) {
                setRepeatMode( RepeatMode.ONE_TRACK, null ) ;
                handled = true ;
            }
            break ;
        case R.id.goto_current_track:
            // This item always answers with the no-current-track toast.
            Toast.makeText( this, R.string.no_current_track_available, Toast.LENGTH_LONG ).show() ;
            handled = true ;
            break ;
        default:
            break;
        }
        return handled || ActionBarHelper.handleMenuItem( this, item ) || super.onOptionsItemSelected( item );
    }

    /**
     * Saves the list scroll position for updateListAdapter, pauses ads and clears configChanging.
     * For a configuration change, onRetainNonConfigurationInstance runs after this and sets it
     * again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition() ;
        AdManager.release() ;
        AdManager.pause() ;
        configChanging = false ;
    }

    /**
     * Runs on every showDialog. For the track-info dialog it fills each section and hides the
     * heading, rule and text of any empty field. For the progress dialog it starts a loader chosen
     * by the pending item's source. For troubleshooting it lets DialogFactory prepare the dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if( id == DIALOG_TRACK_INFO ) {
            // Nothing is filled until showingTrackInfo is set, so a dialog shown earlier keeps its
            // previous contents.
            if( showingTrackInfo && trackInfoView != null ) {
                TextView titleText = ( TextView ) trackInfoView.findViewById( R.id.title_text ) ;
                if( titleText != null ) {
                    // An empty or null title shows the no_title string, whereas the other empty
                    // fields are hidden.
                    if( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
                        titleText.setText( trackInfoTitle );
                    }
                    else {
                        titleText.setText( getString( R.string.no_title ));
                    }
                }
                View artistLabel = trackInfoView.findViewById( R.id.artist_heading ) ;
                View artistRule = trackInfoView.findViewById( R.id.artist_line ) ;
                TextView artistValue = ( TextView ) trackInfoView.findViewById( R.id.artist_text ) ;
                if( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                    if( artistLabel != null ) {
                        artistLabel.setVisibility( View.VISIBLE ) ;
                    }
                    if( artistRule != null ) {
                        artistRule.setVisibility( View.VISIBLE ) ;
                    }
                    if( artistValue != null ) {
                        artistValue.setText( trackInfoArtist ) ;
                        artistValue.setVisibility( View.VISIBLE ) ;
                    }
                }
                else {
                    if( artistLabel != null ) {
                        artistLabel.setVisibility( View.GONE ) ;
                    }
                    if( artistRule != null ) {
                        artistRule.setVisibility( View.GONE ) ;
                    }
                    if( artistValue != null ) {
                        artistValue.setVisibility( View.GONE ) ;
                    }
                }
                View albumLabel = trackInfoView.findViewById( R.id.album_heading ) ;
                View albumRule = trackInfoView.findViewById( R.id.album_line ) ;
                TextView albumValue = ( TextView ) trackInfoView.findViewById( R.id.album_text ) ;
                if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                    if( albumLabel != null ) {
                        albumLabel.setVisibility( View.VISIBLE ) ;
                    }
                    if( albumRule != null ) {
                        albumRule.setVisibility( View.VISIBLE ) ;
                    }
                    if( albumValue != null ) {
                        albumValue.setText( trackInfoAlbum ) ;
                        albumValue.setVisibility( View.VISIBLE ) ;
                    }
                }
                else {
                    if( albumLabel != null ) {
                        albumLabel.setVisibility( View.GONE ) ;
                    }
                    if( albumRule != null ) {
                        albumRule.setVisibility( View.GONE ) ;
                    }
                    if( albumValue != null ) {
                        albumValue.setVisibility( View.GONE ) ;
                    }
                }
                View yearLabel = trackInfoView.findViewById( R.id.year_heading ) ;
                View yearRule = trackInfoView.findViewById( R.id.year_line ) ;
                TextView yearValue = ( TextView ) trackInfoView.findViewById( R.id.year_text ) ;
                if( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                    if( yearLabel != null ) {
                        yearLabel.setVisibility( View.VISIBLE ) ;
                    }
                    if( yearRule != null ) {
                        yearRule.setVisibility( View.VISIBLE ) ;
                    }
                    if( yearValue != null ) {
                        yearValue.setText( trackInfoYear ) ;
                        yearValue.setVisibility( View.VISIBLE ) ;
                    }
                }
                else {
                    if( yearLabel != null ) {
                        yearLabel.setVisibility( View.GONE ) ;
                    }
                    if( yearRule != null ) {
                        yearRule.setVisibility( View.GONE ) ;
                    }
                    if( yearValue != null ) {
                        yearValue.setVisibility( View.GONE ) ;
                    }
                }
                View shoutcastLabel = trackInfoView.findViewById( R.id.shoutcast_heading ) ;
                View shoutcastRule = trackInfoView.findViewById( R.id.shoutcast_line ) ;
                TextView shoutcastValue = ( TextView ) trackInfoView.findViewById( R.id.shoutcast_text ) ;
                if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                    if( shoutcastLabel != null ) {
                        shoutcastLabel.setVisibility( View.VISIBLE ) ;
                    }
                    if( shoutcastRule != null ) {
                        shoutcastRule.setVisibility( View.VISIBLE ) ;
                    }
                    if( shoutcastValue != null ) {
                        shoutcastValue.setText( trackInfoShoutcast) ;
                        shoutcastValue.setVisibility( View.VISIBLE ) ;
                    }
                }
                else {
                    if( shoutcastLabel != null ) {
                        shoutcastLabel.setVisibility( View.GONE ) ;
                    }
                    if( shoutcastRule != null ) {
                        shoutcastRule.setVisibility( View.GONE ) ;
                    }
                    if( shoutcastValue != null ) {
                        shoutcastValue.setVisibility( View.GONE ) ;
                    }
                }
                View descriptionLabel = trackInfoView.findViewById( R.id.description_heading ) ;
                View descriptionRule = trackInfoView.findViewById( R.id.description_line ) ;
                TextView descriptionValue = ( TextView ) trackInfoView.findViewById( R.id.description_text ) ;
                if( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                    if( descriptionLabel != null ) {
                        descriptionLabel.setVisibility( View.VISIBLE ) ;
                    }
                    if( descriptionRule != null ) {
                        descriptionRule.setVisibility( View.VISIBLE ) ;
                    }
                    if( descriptionValue != null ) {
                        descriptionValue.setText( trackInfoDescription ) ;
                        descriptionValue.setVisibility( View.VISIBLE ) ;
                        // The scroll is posted so it runs after the dialog is laid out; scrolling
                        // earlier would be limited by a content height not yet measured.
                        final ScrollView scrollView = ( ScrollView ) trackInfoView.findViewById( R.id.scrollview ) ;
                        if( scrollView != null ) {
                            scrollView.post( new Runnable() {

                                @Override
                                public void run() {
                                    // Wait to scroll.
                                    scrollView.scrollTo( 0, trackInfoScrollY ) ;
                                }
                            }) ;
                        }
                    }
                }
                else {
                    if( descriptionLabel != null ) {
                        descriptionLabel.setVisibility( View.GONE ) ;
                    }
                    if( descriptionRule != null ) {
                        descriptionRule.setVisibility( View.GONE ) ;
                    }
                    if( descriptionValue != null ) {
                        descriptionValue.setVisibility( View.GONE ) ;
                    }
                }
            }
        }
        else if( id == DIALOG_TRACK_INFO_PROGRESS ) {
            // The fetch is driven by pendingTrackInfoItem, set by onContextItemSelected or
            // restored in onCreate before the dialog is shown.
            AudioItem audioItem = pendingTrackInfoItem ;
            if( audioItem != null ) {
                // Live streams go to NetTrackInfoTask with the URI; other items use an asset file
                // descriptor or RemoteTrackInfoTask with the URI.
                if( audioItem.getSource().isLiveStream() ) { // http
                    pendingTrackInfoItem = audioItem ;
                    StreamTrackInfoCallback callback = new StreamTrackInfoCallback( this, audioItem ) ;
                    NetTrackInfoTask netTask = new NetTrackInfoTask( callback ) ;
                    // Each task is kept in trackInfoTask so onDestroy can cancel it.
                    trackInfoTask = netTask ;
                    netTask.execute( audioItem.getUri() ) ;
                }
                else {
                    pendingTrackInfoItem = audioItem ;
                    TrackInfoCallback callback = new TrackInfoCallback( this, audioItem ) ;
                    if( audioItem.isAsset() ) {
                        AssetTrackInfoTask loadTask = new AssetTrackInfoTask( callback ) ;
                        trackInfoTask = loadTask ;
                        try {
                            String filename = audioItem.getUri() ;
                            // The playlist is null while its manager still loads it; the asset is then not found.
                            String audioFolder = playlist != null ? playlist.getFolder() : null ;
                            // For example, folder sounds and URI a.mp3 open sounds/a.mp3, while a
                            // null or empty folder opens a.mp3 as it is.
                            if( audioFolder != null && !"".equals( audioFolder )) {
                                filename = audioFolder + "/" + filename ;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd( filename ) ;
                            loadTask.execute( assetFileDescriptor ) ;
                        }
                        catch( IOException e ) {
                            // After a failed open nothing is pending any more, and the error
                            // notice is posted so it runs after this method returns.
                            e.printStackTrace() ;
                            trackInfoTask = null ;
                            pendingTrackInfoItem = null ;
                            if( mainHandler != null ) {
                                mainHandler.post( new TrackInfoErrorNotifier( this, audioItem ) ) ;
                            }
                        }
                    }
                    else {
                        RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask( callback ) ;
                        trackInfoTask = fileTask ;
                        fileTask.execute( audioItem.getUri() ) ;
                    }
                }
            }
            else {	// Item null
                // A null item gets a notice posted to the main thread and an analytics event, and
                // no task is started.
                if( mainHandler != null ) {
                    mainHandler.post( new MissingTrackNotifier( this ) ) ;
                }
                Analytics.trackEvent( "Soundboard", "Show Track Info", "Error (AudioItem null)" ) ;
            }
        }
        else if( id == DIALOG_TROUBLESHOOTING ) {
            DialogFactory.prepareDialog( dialog );
        }
    }

    /**
     * Before each menu display, checks the repeat sub-menu entry for the persisted mode; OFF and
     * any other value map to repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        MenuItem repeatModeItem = menu.findItem( R.id.repeat_mode ) ;
        if( repeatModeItem != null ) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu() ;
            if( repeatModeMenu != null ) {
                RepeatMode repeatMode = getRepeatMode() ;
                int repeatModeId = R.id.repeat_mode_off ;
                switch( repeatMode ) {
                case ONE_TRACK:
                    repeatModeId = R.id.repeat_mode_single ;
                    break ;
                case ALL_TRACKS:
                    repeatModeId = R.id.repeat_mode_all ;
                    break ;
                default:
                    break ;
                }
                MenuItem currentMode = repeatModeMenu.findItem( repeatModeId ) ;
                if( currentMode != null ) {
                    currentMode.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu( menu) ;
    }

    /**
     * Only stashes the list state. onResume applies it and then clears it, so later resumes do not
     * jump back.
     */
    @Override
    protected void onRestoreInstanceState( Bundle state ) {
        super.onRestoreInstanceState( state ) ;
        listState = state.getParcelable( "listState" );
    }

    @Override
    protected void onResume() {
        super.onResume();
        if( listState != null ) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        AdManager.resume( this ) ;
    }

    /**
     * The framework calls this only when the activity is torn down for a configuration change,
     * which is why it marks configChanging for onDestroy.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        configChanging = true ;
        return super.onRetainNonConfigurationInstance() ;
    }

    /**
     * Saves the list state and every value onCreate reads back, so the keys here must match the
     * ones there. The scroll offset is read from the live dialog only while it shows, and
     * GettingTrackInfo is written only for a pending fetch, so a restore sees null otherwise.
     */
    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState ) ;

        // Also kept in the field, so a later onResume without recreation re-applies it.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable( "listState", listState ) ;

        if( pendingTrackInfoItem != null ) {
            outState.putParcelable( "GettingTrackInfo", pendingTrackInfoItem ) ;
        }
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo ) ;
        if( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById( R.id.scrollview ) ;
            if( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY() ;
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY ) ;
            }
        }
        outState.putString( "TrackInfoTitle", trackInfoTitle ) ;
        outState.putString( "TrackInfoAlbum", trackInfoAlbum ) ;
        outState.putString( "TrackInfoArtist", trackInfoArtist ) ;
        outState.putString( "TrackInfoYear", trackInfoYear ) ;
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast ) ;
        outState.putString( "TrackInfoDescription", trackInfoDescription ) ;
        outState.putBoolean( "StartProgressWhenActionReady", progressPending ) ;
        outState.putBoolean( "NeedRefreshAction", needRefreshAction ) ;
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable ) ;
        outState.putString( "StatusText", statusText ) ;
    }

    /**
     * Connects to the services and registers the four receivers. The playback bind happens at most
     * once through bindRequested, and each receiver is registered only when its field is null.
     * onStop undoes all of it and nulls the fields, so each start is matched by one release. The
     * cache service is bound unconditionally, paired with onStop's unconditional unbind.
     */
    @Override
    protected void onStart() {
        super.onStart();
        AdManager.start() ;
        ActionBarHelper.updateActionBar( getSupportActionBar(), colorIndex ) ;
        // Read on every start, so a player-type preference changed elsewhere applies on return.
        playerType = PodcastPreferences.getPlayerType( this ) ;
        if( !bound && !bindRequested ) {
            bindRequested = true;
            // The value 1 matches the PLAYER_TYPE sent with the play button's intent.
            Intent i = new Intent( "net.mivorio.dev220232.app214731.soundboard.action.START" ) ;
            i.putExtra( "net.mivorio.dev220232.app214731.extra.PLAYER_TYPE", 1 ) ;
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if( audioServiceReceiver == null ) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev220232.app214731.broadcast.STATE_CHANGED");
            filter.addAction( "net.mivorio.dev220232.app214731.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "net.mivorio.dev220232.app214731.broadcast.POSITION_CHANGED" );
            filter.addAction( "net.mivorio.dev220232.app214731.broadcast.TRACK_CHANGED" );
            filter.addAction( "net.mivorio.dev220232.app214731.broadcast.ERROR" );
            // Broadcasts that carry CATEGORY_DEFAULT still match this filter; broadcasts without
            // categories match regardless.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio20870$AudioServiceReceiver( this ) ;
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter );
            }
        }
        if( setRingtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter( "net.mivorio.dev220232.app214731.SetRingtoneService.RINGTONE_SET" ) ;
            filter.addAction( "net.mivorio.dev220232.app214731.SetRingtoneService.ERROR" ) ;
            filter.addCategory( Intent.CATEGORY_DEFAULT ) ;
            setRingtoneReceiver = new Audio20870$SetRingtoneReceiver( this ) ;
            if( setRingtoneReceiver != null ) {
                registerReceiver( setRingtoneReceiver, filter ) ;
            }
        }
        if( playlistManagerReceiver == null ) {
            IntentFilter filter = new IntentFilter( "net.mivorio.dev220232.app214731.Audio20870.PlaylistManager.broadcast.PLAYLIST_LOADED" ) ;
            filter.addAction( "net.mivorio.dev220232.app214731.Audio20870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" ) ;
            filter.addAction( "net.mivorio.dev220232.app214731.Audio20870.PlaylistManager.broadcast.PLAYLIST_SAVED" ) ;
            filter.addAction( "net.mivorio.dev220232.app214731.Audio20870.PlaylistManager.broadcast.PLAYLIST_EXPANDED" ) ;
            filter.addAction( "net.mivorio.dev220232.app214731.Audio20870.PlaylistManager.broadcast.ERROR" ) ;
            filter.addCategory( Intent.CATEGORY_DEFAULT ) ;
            playlistManagerReceiver = new Audio20870$PlaylistManagerReceiver( this ) ;
            if( playlistManagerReceiver != null ) {
                registerReceiver( playlistManagerReceiver, filter ) ;
            }
        }
        if( audioCacheServiceReceiver == null ) {
            audioCacheServiceReceiver = new Audio20870$AudioCacheServiceReceiver( this ) ;
            // This receiver's filter comes from CacheBroadcasts, not from actions listed here.
            registerReceiver( audioCacheServiceReceiver, CacheBroadcasts.filter() ) ;
        }
        bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE ) ;
        Analytics.startSession( this, "Soundboard" );
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * releases everything onStart set up: the sync task, the playback bind, the four receivers and
     * the cache bind. Cached views are dropped so they are looked up again, and the spinner and
     * its pending flag are cleared.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if( playlistExpandable && !Audio20870_PlaylistManager.isSavingOrExpanding( this )) {
            savePlaylist() ;
        }
        if( cacheSyncTask != null ) {
            cacheSyncTask.cancel( true ) ;
            cacheSyncTask = null ;
        }
        // bindRequested covers a bind still waiting for its connection, so unbindService is called
        // for that case too.
        if( bound || bindRequested ) {
            unbindService(audioConnection);
            bound = false;
            bindRequested = false;
        }
        if( audioServiceReceiver != null ) {
            unregisterReceiver( audioServiceReceiver ) ;
            audioServiceReceiver = null ;
        }
        if( setRingtoneReceiver != null ) {
            unregisterReceiver( setRingtoneReceiver ) ;
            setRingtoneReceiver = null ;
        }
        if( playlistManagerReceiver != null ) {
            unregisterReceiver( playlistManagerReceiver ) ;
            playlistManagerReceiver = null ;
        }
        if( audioCacheServiceReceiver != null ) {
            unregisterReceiver( audioCacheServiceReceiver ) ;
            audioCacheServiceReceiver = null ;
        }
        unbindService( cacheConnection ) ;
        titleView = null ;
        seekBar = null ;
        hideRefreshProgress() ;
        AdManager.stop() ;
        Analytics.endSession( this ) ;
    }

    /**
     * The framework calls this when the user moves to another task, for example with the home key,
     * before onPause runs. configChanging therefore still holds the value the last onPause
     * cleared.
     */
    @Override
    protected void onUserLeaveHint() {
        if( audioService != null ) {
            // Stop playback unless the activity is being recreated for a configuration change.
            if( !configChanging && audioService.isPlaying() ) {
                startService(new Intent(audioService.getStopAction()));
            }
        }
    }

}
