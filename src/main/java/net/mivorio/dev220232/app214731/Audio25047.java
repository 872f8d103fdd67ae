/*
 * Runs a soundboard screen: a list of tracks from a playlist, playback buttons, context-menu
 * actions and a track info dialog, with playback, downloads, ringtone setting and playlist loading
 * all handed to services. The playlist is either built directly from resource arrays or loaded and
 * expanded by a playlist manager service, whose replies reach PlaylistManagerReceiver and replace
 * the playlist field. The audio service gets the list through syncPlaylistWithService or through
 * the setPlaylist and notifyPlaylistChanged pair before each play. onStart binds the audio and
 * cache services and registers four receivers, and onStop unbinds and unregisters them, so those
 * calls must stay paired. Repeat mode is kept in shared preferences, shuffle mode lives in the
 * playlist or the service, and the scroll position and track info state are saved across restarts.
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
 * Base activity for audio apps.
 */
public class Audio25047 extends SherlockListActivity implements View.OnClickListener {
                
    /**
     * Asks the playlist manager service to expand a playlist built without setTracks, unlike the
     * one in onCreate, and passes the ids of the track resource arrays, the JSON file name and a
     * request to save afterwards. The reply reaches PlaylistManagerReceiver: PLAYLIST_EXPANDED
     * installs the list and hides the spinner started here, and an ERROR broadcast with
     * ERROR_EXPANDING status also hides it. If the builder returns null, no request is sent and
     * the current list is shown again.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev220232.app214731.Audio25047.PlaylistManager.action.EXPAND", null, this, Audio25047_PlaylistManager.class);
        // Repeat and shuffle come from the current user settings; the receiver applies
        // getRepeatMode and getShuffleMode again when the expanded list arrives.
        Playlist playlist = new PlaylistExpander(this)
            .setId("Audio25047/playlist_214731_220232_25047")
            .setExpandMode(ExpandMode.MANUAL)
            .setShuffleMode(getShuffleMode())
            .setRepeatMode(getRepeatMode())
            .setOwner(getClass().getName())
            .build();
        if (playlist != null) {
            intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST", playlist);
            intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILES_RES_ID", R.array.Audio25047_track_files);
            intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio25047_track_titles);
            intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio25047_track_descriptions);
            intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio25047_track_types);
            intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", "Audio25047_playlist.json");
            intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // If the options menu does not exist yet, showRefreshProgress only sets
            // refreshPending, and onCreateOptionsMenu starts the spinner later.
            showRefreshProgress();
        }
        else {
            Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
            // No request was made, so the existing playlist, possibly null, is given to the
            // adapter again and the saved scroll position is reapplied; after a refresh this is
            // the position saved just before.
            restoreListPosition(getListView());
        }
    }
    
    /**
     * Resolves the repeat mode. It uses the value setRepeatMode saved under REPEAT_MODE in the
     * shared preferences first, then the playlist's mode, then the audio service's mode, and
     * finally OFF.
     */
    final RepeatMode getRepeatMode() {
        // Use preferences, if set.
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev220232.app214731.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // A missing key yields OFF through the default name, so the fallbacks below run only
            // when prefs is null; a stored string that is not a RepeatMode name makes valueOf
            // throw IllegalArgumentException.
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        
        // Otherwise, use playlist setting, if playlist is loaded, or audio service setting, or default to OFF.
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
     * Shuffle mode is not stored in preferences. It comes from the loaded playlist, else from the
     * audio service, else SEQUENTIAL, so it lives only in whichever of those objects holds it.
     */
    final PlayOrder getShuffleMode() {
        PlayOrder shuffleMode = null;
    
        // Otherwise, use playlist setting, if playlist is loaded, or audio service setting, or default to SEQUENTIAL.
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
     * True only when both the audio service and a playlist are present and the service holds the
     * same playlist as this activity; it does not check whether audio is playing. The receivers
     * and the prev and next buttons use it to choose between sending actions to the service and
     * moving the local list.
     */
    final boolean isPlaylistPlaying() {
        boolean playingPlaylist = false;
        if (audioService != null && playlist != null) {
            playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return playingPlaylist;
    }
    
    /**
     * Starts the refresh action progress item.
     */
    private void showRefreshProgress() {
        // The refresh item exists only after onCreateOptionsMenu has run. Until then,
        // refreshPending records the request, and that method calls back here, which clears the
        // flag.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }
    
    /**
     * Stops the refresh action progress item.
     */
    final void hideRefreshProgress() {
        // Clearing refreshPending as well keeps a later menu creation from restarting the spinner
        // for work that has already ended.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshPending = false;
    }
    
    /**
     * Shows the current playlist in the list, creating the adapter on first use or giving the new
     * playlist to the existing one. It then scrolls to the row and pixel offset that
     * saveListPosition stored in this activity's private preferences. A null ListView skips
     * everything, and when nothing was saved the list goes to row 0 at offset 0.
     */
    private void restoreListPosition(ListView lv) {
        if (lv != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio25047));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                // setSelectionFromTop puts the saved row at the saved offset from the list top;
                // for example, row 5 with -12 brings back a list scrolled 12 pixels into row 5.
                getListView().setSelectionFromTop(listIndex, listTop);
            }
        }
    }
    
    static void showPlaylist(Audio25047 activity, ListView view) {
        activity.restoreListPosition(view);
    }
    
    /**
     * Records the first visible row and how far its top edge sits from the top of the list, so a
     * partly scrolled row comes back exactly. With an empty list getChildAt(0) is null and the
     * stored offset is 0. commit writes synchronously, so the values are stored before a refresh
     * replaces the list.
     */
    private void saveListPosition() {
        int listIndex = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int listTop = (v == null) ? 0 : v.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                editor.commit();
            }
        }
    }
    
    /**
     * Plays the row at position. It marks the row current in the playlist, gives the whole
     * playlist to the audio service with autoplay off, and sends the service's play action with
     * the index as TRACK_INDEX. If the service is not bound yet, the same intent is used to bind
     * it, and bindRequested is set so onStart does not bind again and onStop unbinds.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item is read only to check that the row exists; the service receives the index, not
        // the item.
        AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.notifyPlaylistChanged();
            audioService.setAutoPlay(false);
            
            Intent intent = new Intent(audioService.getPlayAction());
            intent.putExtra("net.mivorio.dev220232.app214731.extra.TRACK_INDEX", position);
            
            // Clear the title view so that it is looked up again.
            startService(intent);  
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
    
    /**
     * Sets status text.
     * 
     * @param text The text to display
     */
    private void setStatusText(String text) {
        // The text is kept in statusText so onSaveInstanceState can store it and onCreate can show
        // it again after a restart.
        statusText = text;
        // The view is looked up once and cached; playTrackAt and onStop clear the cache so the
        // next call looks it up again.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }
    
    /**
     * Static entry point that lets AudioServiceReceiver reach the private setStatusText.
     */
    static void showStatusText(Audio25047 activity, String text) {
        activity.setStatusText(text);
    }
    
    /**
     * Writes the elapsed-time text. It finds the time_current view on first use and caches it in
     * timeCurrentView; if the layout has no such view, nothing is shown.
     */
    static void setTimeText(Audio25047 activity, String text) {
        if (activity.timeCurrentView == null) {
            activity.timeCurrentView = (TextView) activity.findViewById(R.id.time_current);
        }
        if (activity.timeCurrentView != null) {
            activity.timeCurrentView.setText(text);
        }
    }
    
    /**
     * Delegates to ProgressFormatter; AudioServiceReceiver passes the seek position from
     * POSITION_CHANGED broadcasts through here.
     */
    static String formatPosition(int position) {
        return ProgressFormatter.formatTime(position);
    }
    
    /**
     * Only forgets the task reference and does not cancel the task, unlike onDestroy, which
     * cancels the task before clearing the field.
     */
    static TrackInfoLoader clearPendingInfoTask(Audio25047 activity) {
        activity.pendingInfoTask = null;
        return null;
    }

    /**
     * Forgets the item whose info was requested, so onSaveInstanceState no longer writes it under
     * GettingTrackInfo.
     */
    static AudioItem clearPendingTrackItem(Audio25047 activity) {
        activity.pendingTrackItem = null;
        return null;
    }

    /**
     * Resets the saved dialog scroll offset to the top; while the info dialog is showing,
     * onSaveInstanceState overwrites it with the live view's value.
     */
    static int resetTrackInfoScrollY(Audio25047 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    static ActiveLoader clearActiveLoader(Audio25047 activity) {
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
     * True only when the cache service is bound, the path is not empty and the file that the
     * service maps the path to exists. A null or empty path returns false before any file is
     * checked.
     */
    static boolean isTrackCached(Audio25047 activity, String path) {
        return activity.audioCacheService != null && path != null && path.length() > 0
                && new File(activity.audioCacheService.getFilePath(path)).exists();
    }
    
    /**
     * Hands the given playlist to the audio service, keeping the current track selected
     * if the service is already playing the same list.
     */
    static void syncPlaylistWithService(Audio25047 activity, Playlist newPlaylist) {
        // With no service or no new list, nothing happens. When the service has no playlist yet,
        // the new one is handed over as it is, with no index matching and no shuffle copying.
        if (activity.audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = activity.audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // When the service's list does not match this activity's list, the new list is
                // accepted only if it is the same playlist as the service's; otherwise the method
                // returns and the service keeps its own list. When the lists match, the index
                // search is skipped.
                if (!currentPlaylist.matches(activity.playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Get index of current item in current playlist
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    // The stored index cannot be trusted when it is -1, or when the new list's item
                    // at it is not the track the service is playing. In that case the track is
                    // found in the new list, first as an item and then by path.
                    if (currentIndex == -1 || !AudioItem.isSame(newPlaylist.getItem(currentIndex), activity.audioService.getCurrentItem())) {
                        // Can't count on current index being that same track,
                        // so get the track by matching it or its path.
                        AudioItem currentItem = activity.audioService.getCurrentItem();
                        // Example: the service is on index 4 of the old list, and the expanded
                        // list has two new tracks before it. Item 4 of the new list differs,
                        // indexOf finds the same item at 6, and 6 becomes current. If indexOf
                        // fails, the lookup by URI finds an item that is equal only by path.
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        }
                        else {
                            // Without a current item no track can be matched, so -1 is kept and
                            // the index check below rejects it.
                            currentIndex = -1;
                        }
                    }
                    // An index that the new list rejects, such as -1, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's shuffle mode replaces the one the receiver just copied from
                // getShuffleMode, so the service keeps its play order across the swap.
                newPlaylist.setShuffleMode(activity.audioService.getShuffleMode());
            }
            // This setPlaylist and notifyPlaylistChanged pair appears at every point in this class
            // that hands the service a playlist.
            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.notifyPlaylistChanged();
        }
    }
    
    /**
     * Builds the "listening to" text for an item.
     * 
     * @param item An AudioItem.
     * @return The info for the listener in one String.
     */
    private String buildNowPlayingText(AudioItem item) {
        // The text starts empty, so a null item, or one with neither a title nor a URI, yields an
        // empty string, which the share callers replace with the list title.
        String nowPlayingText = "";
        if (item != null) {
            String listeningTo = getString(R.string.listening_to);
            String title = item.getTitle();
            if (title != null && title.length() > 0) {
                nowPlayingText = listeningTo + " " + title;
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Example: title Song, album Hits, no artist and year 1999 give the listening-to
                // phrase followed by Song (Hits, 1999); with only an artist it is Song (Artist).
                // Commas go only between parts that are present, so none leads or trails.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                // The URI is added only when the item allows sharing it; the text already holds
                // the title here, so the URI follows after a space.
                if (item.shareIncludesUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.getUri();
                }
            }
            else {
                // Without a title, the URI stands in for it whether or not shareIncludesUri allows
                // sharing it.
                String uri = item.getUri();
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = listeningTo + " " + item.getUri();
                }
            }
        }
        return nowPlayingText;
    }
    
    /**
     * Sends the track at index to SetRingtoneService together with its playlist folder and
     * RingtoneManager type. Before that it checks, in order, that external storage is mounted,
     * that a playlist exists, that the index gives an item, and that the item is not a live
     * stream. Each failed check shows a long toast, and the service's result comes back as a
     * broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null; 
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Show error if track is a stream.
                    if (item.getSource().isLiveStream()) {
                        // The message names the chosen sound type, and ringtoneTypeName throws for
                        // any type other than the three RingtoneManager constants;
                        // onContextItemSelected passes only those three.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev220232.app214731.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev220232.app214731.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("net.mivorio.dev220232.app214731.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Gets the name of a ringtone or sound type.
     * @param type One of the RingtoneManager.TYPE_xxx values.
     * @return The name of the type.
     */
    private String ringtoneTypeName(int type) {
        String name;
        switch (type) {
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
            // An unknown type throws here instead of producing a message without a type name.
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }
    
    /**
     * Builds a plain-text ACTION_SEND intent describing what is playing. The audio service's
     * current track comes first, using its now-playing title unless that is empty or the no-track
     * string, plus the URI when the item allows it. Otherwise the playlist's current item goes
     * through buildNowPlayingText.
     */
    private Intent buildShareIntent() {
        String statusMessage = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
            String currentTitle = audioService.getNowPlayingTitle();
            if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                statusMessage = getString(R.string.listening_to) + " " + currentTitle;
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.shareIncludesUri()) {
                if (statusMessage.length() > 0) {
                    statusMessage += " ";
                }
                statusMessage += currentItem.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem currentItem = playlist.getCurrentItem();
            statusMessage = buildNowPlayingText(currentItem);
        }
        // Covers the case where neither source gave text, including a service track with an empty
        // title and a URI that may not be shared, by falling back to the listening-to phrase and
        // the action bar title for currentListIndex.
        if (statusMessage.length() == 0) {
            String title = ActionBarHelper.getTitle(this, currentListIndex);
            statusMessage = getString(R.string.listening_to) + " " + title;
        }
        
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, statusMessage);
        return shareIntent;
    }
    
    // --------------------------------------------------------------------------
    // Variables used in Activity implementation.
    // --------------------------------------------------------------------------

    private ImageView backgroundImage;
    /**
     * The four receivers are created and registered in onStart only while they are null, and
     * onStop unregisters them and sets them to null, so each is registered at most once per start.
     */
    private Audio25047$AudioServiceReceiver audioServiceReceiver;
    private Audio25047$SetRingtoneReceiver setRingtoneReceiver;
    private Audio25047$PlaylistManagerReceiver playlistManagerReceiver;
    private Audio25047$AudioCacheServiceReceiver cacheReceiver;
    /**
     * Last status line text, saved as StatusText and shown again by onCreate after a restart.
     */
    private String statusText;
    
    /**
     * Theme index for the action bar; -1 means it has not been read yet, and onCreate fills it
     * from ActionBarHelper. It also picks the fallback title for shared text.
     */
    int currentListIndex = -1;
    /**
     * Task started by AudioCacheServiceReceiver after the cache file loads; a new task cancels the
     * previous one, and onStop cancels the task and clears this field.
     */
    Audio25047CacheTask cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState; it is null until that dialog is first created.
     */
    private View trackInfoView;
    TextView timeCurrentView;
    
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * A single toast reused by setRepeatMode, so repeated taps update one toast's text.
     */
    private Toast statusToast = null;
    /**
     * Null while no audio service is connected; onDestroy clears it after deciding whether to stop
     * playback.
     */
    AudioService audioService;
    /**
     * Null while the cache service is not connected; the download and delete actions then fall
     * back to intents, and pausing a download does nothing.
     */
    AudioCacheService audioCacheService;
    
    boolean cacheServiceBound;
    boolean blinkVisible = false;
    /**
     * Added to list row positions to get playlist indexes, so at its default 0 a row and its index
     * are the same. onCreateContextMenu stores the raw row in each item id, and
     * onContextItemSelected adds the offset once.
     */
    private int listIndexOffset;
    
    /**
     * Refresh action item, found in onCreateOptionsMenu when needRefreshAction is set, and null
     * otherwise.
     */
    private MenuItem refreshMenuItem;
    
    /**
     * bindRequested is set whenever this class calls bindService for the audio service. If either
     * flag is true, onStart does not bind again, and onStop unbinds and clears both.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    
    /**
     * Set by onRetainNonConfigurationInstance, which Android calls between onStop and onDestroy
     * when the activity is recreated for a configuration change, and cleared in onPause; onDestroy
     * and onUserLeaveHint stop playback only while it is false.
     */
    private boolean configurationChanging;
    /**
     * List scroll state taken from the bundle in onRestoreInstanceState and applied once in
     * onResume, then cleared.
     */
    private Parcelable savedListState;
    
    /**
     * Created on the thread that builds the activity, which is the main thread, so the error
     * runnables posted to it run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    
    private ServiceConnection audioServiceConnection = new PlaybackServiceConnectionAlt(this);
    private ServiceConnection cacheConnection = new CacheServiceConnectionAlt(this);
    
    private ListenerHolder blinkHolder = new ListenerHolder(new BlinkRunnableAlt(this));
    
    // Controls
    SeekBar progressBar;
    
    // True if showing the track info dialog.
    boolean showingTrackInfo;
                
    // The saved track title.
    String trackInfoTitle;
    
    // The saved track album title.
    String trackInfoAlbum;
    
    // The saved track artist.
    String trackInfoArtist;
    
    // The saved track year.
    String trackInfoYear;
    
    // The saved track Shoutcast info.
    String trackInfoShoutcast;
    
    // The saved track description.
    String trackInfoDescription;
    
    // The saved scroll position for the track info text.
    int trackInfoScrollY;
    
    // List of tracks.
    Playlist playlist;
    
    // For expanding playlist dynamically at runtime.
    private boolean playlistExpandable;
    ActiveLoader activeLoader;
    
    // The view showing the status text.
    private TextView trackTitleView;
    
    // The saved AudioItem being used to get track info.
    AudioItem pendingTrackItem;
    
    // The background task that is updating the track info.
    TrackInfoLoader pendingInfoTask;
    
    // True if the refresh action is shown in the menu.
    private boolean needRefreshAction;
    
    // True if the refresh progress should start once the refresh action is ready.
    private boolean refreshPending;
    
    // True, if ringtone action is available in context menu.
    private boolean showRingtoneAction = true;
    
    // True, if notification sound action is available in context menu.
    private boolean showNotificationAction = true;
    
    // True, if alarm sound action is available in context menu.
    private boolean showAlarmAction = true;
    
    // True, if share action is available in context menu.
    private boolean showShareAction = true;
    
    // True, if the share action is shown in the options menu.
    private boolean showShareMenuItem = true;
    
    Runnable progressUpdater = new ProgressUpdaterAlt(this);
    
    /**
     * Saves the current playlist in a background service.
     */
    final void savePlaylist() {
        // Gives the current playlist to the manager service under the same file name that the LOAD
        // request in onCreate and the EXPAND request use; the service does the writing.
        Intent intent = new Intent("net.mivorio.dev220232.app214731.Audio25047.PlaylistManager.action.SAVE", null, this, Audio25047_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", "Audio25047_playlist.json");
        intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST", playlist);
        startService(intent);
    }

    
    // ------------------------------------------------
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Gives the ad manager a chance to act before normal back handling finishes the activity.
        AdManager.onBackPressed(this);
        super.onBackPressed();
    }
    
    @Override
    public void onClick(View v) {
        // Handles the transport buttons and the shuffle and repeat indicators; a null view or an
        // unknown id does nothing.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service receives this activity's playlist before every play, so it plays
                    // this list from the playlist's current index, or from 0 when there is no
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.notifyPlaylistChanged();
                    Intent intent = new Intent(audioService.getPlayAction());
                    intent.putExtra("net.mivorio.dev220232.app214731.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev220232.app214731.extra.PLAYER_TYPE", 1);
                    startService(intent); 
                    Analytics.trackEvent("Soundboard", "Play", "Audio25047");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is playing this list, it moves to the other track itself;
                // otherwise only the local cursor moves and the rows are redrawn to show the new
                // current item, without starting playback.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction());
                    startService(intent);                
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
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction());
                    startService(intent);                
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
                // Toggles between SEQUENTIAL and SHUFFLE, with any other mode becoming SEQUENTIAL.
                // Only the playlist is changed; the service and the preferences are not.
                PlayOrder mode = getShuffleMode();
                if (mode == PlayOrder.SEQUENTIAL) {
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
                // Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and each step shows
                // its own message.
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
                    
                default:
                    break;
                }
            }
        }
    }
    
    /**
     * Applies a repeat mode everywhere it is read: the audio service, the playlist and the
     * REPEAT_MODE preference. getRepeatMode reads the preference first, so without the save the
     * old value would return on the next lookup. A null or empty message, as the options menu
     * passes, shows no toast.
     */
    private void setRepeatMode(RepeatMode mode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev220232.app214731.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            if (statusMessage != null && statusMessage.length() > 0) {
                if (statusToast == null) {
                    // The toast is created once with empty text and then reused, with its text
                    // replaced on each call.
                    statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (statusToast != null) {
                    statusToast.setText(statusMessage);
                    statusToast.show();
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The item id holds the list row and the group id holds the action, and ids of -1 go to
        // the superclass unchanged. Example: choosing Share on row 3 gives id 3 and group 4, and
        // with offset 0 it shares playlist item 3. An action whose show flag is off is still
        // reported as handled but does nothing.
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {
            handled = true;

            // Add track index offset, if any.
            index += listIndexOffset;

            switch (item.getGroupId()) {
                case 1: // Set as ringtone
                    if (showRingtoneAction) {
                        setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2: // Set as notification sound
                    if (showNotificationAction) {
                        setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3: // Set as alarm sound
                    if (showAlarmAction) {
                        setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4: // Share
                    if (showShareAction) {
                        Intent shareIntent;
                        if (playlist != null) {
                            // A null item from getItem shows the could-not-get-item toast, and
                            // nothing is shared.
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String statusMessage = buildNowPlayingText(selectedItem);
                                if (statusMessage.length() == 0) {
                                    String title = ActionBarHelper.getTitle(this, currentListIndex);
                                    statusMessage = getString(R.string.listening_to) + " " + title;
                                }
                                
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, statusMessage);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(index);
                        // Only cacheable items that are not live streams are downloaded. With the
                        // cache service bound the call is direct; otherwise a DOWNLOAD intent
                        // carries the URI with AUTOPLAY true, which matches the direct call's last
                        // argument, true here and false for plain Download below.
                        if (playItem != null && playItem.isCacheable() && !playItem.getSource().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(playItem.getUri(), false, true);
                            }
                            else {
                                Intent intent = new Intent("net.mivorio.dev220232.app214731.AudioCache.action.DOWNLOAD");
                                intent.putExtra("net.mivorio.dev220232.app214731.extra.FROM_URI", playItem.getUri());
                                intent.putExtra("net.mivorio.dev220232.app214731.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            Analytics.trackEvent("Soundboard", "Play", "Audio25047");
                        }
                    }
                    break;
                case 12: // Download
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(index);
                        if (playItem != null && playItem.isCacheable() && !playItem.getSource().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(playItem.getUri(), false, false);
                            }
                            else {
                                Intent intent = new Intent("net.mivorio.dev220232.app214731.AudioCache.action.DOWNLOAD");
                                intent.putExtra("net.mivorio.dev220232.app214731.extra.FROM_URI", playItem.getUri());
                                intent.putExtra("net.mivorio.dev220232.app214731.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // Pause Download
                    // Pausing a download needs the bound cache service; there is no intent
                    // fallback, so nothing happens while the service is disconnected.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null) {
                            audioCacheService.cancelDownload(downloadItem.getUri());
                        }
                    }
                    break;
                // Groups 14 and 15 do the same thing: both play the row through playTrackAt.
                case 14: // Play
                    playTrackAt(index);
                    Analytics.trackEvent("Soundboard", "Play", "Audio25047");
                    break;
                case 15: // Play
                    playTrackAt(index);
                    Analytics.trackEvent("Soundboard", "Play", "Audio25047");
                    break;
                case 16: // Pause
                    // Pause and Stop act only when the service is playing this playlist and the
                    // row is its current track; on any other row they do nothing.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.notifyPlaylistChanged();
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction());
                        startService(intent);
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.notifyPlaylistChanged();
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction());
                        startService(intent);
                    }
                    break;
                case 18: // Cancel Download
                    // Resets the entry's download progress to 0 in the cache service, and if the
                    // row is the service's current track, the playback position and autoplay are
                    // reset as well. The list is redrawn only when something was reset.
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.notifyPlaylistChanged();
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getEntry(index), 0);
                            }
                            refresh = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getEntry(index), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // Delete Download
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(index);
                        if (deleteItem != null) {
                            if (audioCacheService != null) {
                                // Deletion calls the bound cache service directly, or sends a
                                // DELETE intent with the URI when the service is not bound.
                                audioCacheService.deleteCachedFile(deleteItem.getUri());
                            }
                            else {
                                Intent intent = new Intent("net.mivorio.dev220232.app214731.AudioCache.action.DELETE");
                                intent.putExtra("net.mivorio.dev220232.app214731.extra.FROM_URI", deleteItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 6: // Show Track Info
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(index);
                        if (infoItem != null) {
                            infoItem.getSource().isLiveStream();
                            
                            // The item is stored in pendingTrackItem and dialog 3 is shown;
                            // onPrepareDialog for that id starts the lookup, and
                            // onSaveInstanceState keeps the item across a restart.
                            pendingTrackItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.audio_list);
        
        Analytics.init(this);
        
        // -1 means the theme index has not been read yet.
        if (currentListIndex == -1) {
            currentListIndex = ActionBarHelper.getThemeIndex(this);
        }
        
        // Set up the ActionBar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setHomeEnabled(actionBar, false);
            ActionBarHelper.applyTheme(actionBar, currentListIndex);
        }
        
        // Set up list
        ListView lv = getListView();
        
        // Set up context menu
        registerForContextMenu(lv);
        
        // Get background image view
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            backgroundImage.setImageResource(R.drawable.audio25047_background_image);
        }
        
        // Set frosting opacity
        View v = findViewById(R.id.background_frosting);
        if (v != null) {
            // ARGB color with alpha 0x7F, so the frosting is about half transparent over the
            // background image.
            v.setBackgroundColor(0x7F333333);
        }
        
        // True if track info was showing or being fetched.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            
            // Restore whether the track info dialog was showing.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            
            // Get track info for dialog, if any.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info counts as pending when an item was being looked up or the dialog was
            // open.
            trackInfoPending = pendingTrackItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Shown again right away; setStatusText finds the title view and caches it.
                setStatusText(statusText);
            }
            
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        
        // Load, expand or build the playlist.
        if (!Audio25047_PlaylistManager.isLoading(this)) {
            // When no load is running, an expandable playlist is requested from the manager
            // service, and PlaylistManagerReceiver handles the reply: PLAYLIST_LOADED installs the
            // list and PLAYLIST_NOT_LOADED calls expandPlaylist. A fixed playlist is instead built
            // here from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio25047_track_types, R.array.Audio25047_track_files);
            if (playlistExpandable) {
                // Expandable playlists get the refresh action in the options menu.
                needRefreshAction = true;
                // maxAge stays 0 when track info was open or being fetched before the restart; the
                // manager receives it as MAX_AGE_MILLISECS.
                long maxAge = 0;
                if (!showingTrackInfo && !trackInfoPending) {
                    // Usually, load it only once a day: 1000*60*60*24
                    maxAge = 1000*60*60*24;
                }
                Intent intent = new Intent("net.mivorio.dev220232.app214731.Audio25047.PlaylistManager.action.LOAD", null, this, Audio25047_PlaylistManager.class);
                intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", "Audio25047_playlist.json");
                intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            }
            else {
                // Create the playlist from the track resources.
                playlist = new PlaylistExpander(this)
                        .setId("Audio25047/playlist_214731_220232_25047")
                        .setTracks(this, R.array.Audio25047_track_files, R.array.Audio25047_track_titles, R.array.Audio25047_track_descriptions, R.array.Audio25047_track_types)
                        .setExpandMode(ExpandMode.MANUAL)
                        .setShuffleMode(getShuffleMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(this.getClass().getName())
                        .build();
                // A fixed list needs no round trip to the service, so the adapter and the scroll
                // position are set up immediately.
                restoreListPosition(lv);
            }
        }
        else {
            // A load is already running, so the playlist field stays null until the receiver
            // installs the result. Only a fresh start recomputes the expandable flag, because a
            // restart already read it from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio25047_track_types, R.array.Audio25047_track_files);
            }
            boolean isExpanding = Audio25047_PlaylistManager.isExpanding(this);
            if (isExpanding) {
                // Expanding playlist, so start showing progress view.
                showRefreshProgress();
            }
        }
        
        // Allow user to change volume using hardware keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Set up ads
        LinearLayout container = (LinearLayout) findViewById(R.id.contentLayout);
        AdManager.setup(this, container);
        
        AppStartup.checkLauncherIntent(this);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The row position plus listIndexOffset gives the playlist index, while the menu items
        // added below store the raw row as their id.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + listIndexOffset;
        // Rows without a valid playlist index get no menu entries.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // Set ringtone, if allowed.
            if (showRingtoneAction) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            
            // Set notification sound, if allowed.
            if (showNotificationAction) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            
            // Set alarm sound, if allowed.
            if (showAlarmAction) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            
            // Share
            if (showShareAction) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
            // The last argument tells the shared helper whether this row is the track the service
            // is playing from this list.
            TrackContextMenu.addEntries(menu, info.position, audioItem, isPlaylistPlaying() && playlist.isCurrentIndex(index));
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // These are managed dialogs: Android calls this method once per id and onPrepareDialog
        // before each showing, so content that changes per showing belongs in onPrepareDialog. Id
        // 2 keeps its inflated view in trackInfoView so it can be filled in later.
        Dialog dialog;
        switch (id) {
        case 0: // Message dialog
            dialog = DialogFactory.createDialog(this);
            break;
        case 2: // Track info dialog
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(Audio25047.this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.ok, new Audio25047DismissListener(this))
                    .setOnCancelListener(new Audio25047CancelListener(this))
                    .create();
            break;
            
        case 3: // Progress dialog used when getting track info
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new Audio25047TaskCancelListener(this));
            dialog = progressDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        // Inflate the menu
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        
        // Set up share menu item, if needed.
        if (showShareMenuItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // The share intent is built here, so the provider shares the now-playing text as
                // it was when the menu was last created.
                ShareActionProvider shareActionProvider = (ShareActionProvider) item.getActionProvider();
                shareActionProvider.setShareHistoryFileName("share_history.xml");
                shareActionProvider.setShareIntent(buildShareIntent());
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        
        ActionBarHelper.addMenuItems(menuInflater, menu);
        // The refresh item is kept only for expandable playlists, and a spinner request made
        // before the menu existed is carried out now through refreshPending.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Stop playback when the activity goes away,
        // unless the configuration is changing.
        if (audioService != null) {
            // A configuration change keeps playback running; otherwise the service's playing track
            // is stopped.
            if (!configurationChanging && audioService.isPlaying()) {
                Intent intent = new Intent(audioService.getStopAction());
                startService(intent);
            }
        }
        
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        
        pendingTrackItem = null;
        audioService = null;
        if (backgroundImage != null) {
            // Both drawables are removed so the view no longer holds the background image.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        
        // Add the list index offset.
        int index = listIndexOffset + position;
        // Negative indexes are ignored; a tap on any other row plays it immediately.
        if (index >= 0) {
            playTrackAt(index);
            Analytics.trackEvent("Soundboard", "Play", "Audio25047");
        }
        
        super.onListItemClick(l, v, position, id);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        // Check for action bar actions first.
        switch (item.getItemId()) {

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction());
                startService(intent);
            }
            handled = true;
            break;

        case R.id.refresh:
            // The position is saved first because the expanded list is shown through
            // restoreListPosition, which scrolls back to the position saved here.
            saveListPosition();
            expandPlaylist();
            Analytics.trackEvent("Soundboard", "Refresh", "Audio25047");
            // The refresh is logged twice, once with this board's label and once with no label.
            Analytics.trackEvent("Soundboard", "Refresh", null);
            handled = true;
            break;
            
        case R.id.share:
            startActivity(buildShareIntent());
            handled = true;
            break;
            
        // Shuffle choices from the menu, like the indicator button, change only the playlist.
        case R.id.shuffle_mode_on:
            {
                PlayOrder mode = PlayOrder.SHUFFLE;
                if (playlist != null) {
                    playlist.setShuffleMode(mode);
                    handled = true;
                }
            }
            break;
            
        case R.id.shuffle_mode_off:
            {
                PlayOrder mode = PlayOrder.SEQUENTIAL;
                if (playlist != null) {
                    playlist.setShuffleMode(mode);
                    handled = true;
                }
            }
            break;
            
        // Without a playlist, the repeat choice is not applied and the item falls through to
        // ActionBarHelper and then to the superclass.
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
            
        // Always answers with a toast saying that no current track is available.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }
        
        // If no match found, let the helper and then the superclass take a try
        if (!handled) {
            // Unhandled items go to ActionBarHelper first, then to the superclass.
            if (ActionBarHelper.handleMenuItem(this, item)) {
                handled = true;
            }
            else {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // Saved on every pause, so the next restoreListPosition finds the latest scroll position.
        saveListPosition();
        
        AdManager.pause();
        AdManager.release();
        
        // Reset here, so the flag is true at onDestroy only when onRetainNonConfigurationInstance
        // ran after this pause.
        configurationChanging = false;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        if (id == 2) { // Track info dialog
            
            // Load saved track info
            if (showingTrackInfo) {
                
                // Each optional field follows the same pattern: the heading, divider line and text
                // are all shown when the saved value is not empty, and all hidden otherwise, so an
                // empty field leaves no gap. The values come from the trackInfo fields, which
                // survive restarts through the bundle.
                if (trackInfoView != null) {
                    // Title
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A missing title is still shown, as the no-title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        }
                        else {
                            titleText.setText(getString(R.string.no_title));
                        }
                    }
                    
                    // Artist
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
                    }
                    else {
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
                    
                    // Album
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
                    }
                    else {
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
                    
                    // Year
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
                    }
                    else {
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
                    
                    // Shoutcast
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
                    }
                    else {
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
                    
                    // Description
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
                            
                            // Restore the scroll position of the description
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting delays the work until the scroll view's queue runs it,
                                // after the text just set has been laid out.
                                scrollView.post(new Audio25047ScrollRunnable(this, scrollView));
                            }
                        }
                    }
                    else {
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
            }
        }
        
        // Progress dialog
        else if (id == 3) {
            // Starts the lookup for the stored item and picks the source by kind: a live stream
            // goes to NetTrackInfoTask by URI, an asset is opened from the app's assets and read
            // through AssetTrackInfoTask, and anything else goes to RemoteTrackInfoTask by URI.
            // The running task is kept in pendingInfoTask so onDestroy can cancel it.
            AudioItem activeItem = pendingTrackItem;
            if (activeItem != null) {
                // Determine if the item is a stream, and get info from the proper source for it.
                if (activeItem.getSource().isLiveStream()) {
                    pendingTrackItem = activeItem;
                    StreamInfoCallbackAlt callback = new StreamInfoCallbackAlt(Audio25047.this, activeItem);
                    NetTrackInfoTask task = new NetTrackInfoTask(callback);
                    pendingInfoTask = task;
                    task.execute(new String[] { activeItem.getUri() });
                }
                else {
                    pendingTrackItem = activeItem;
                    MetadataCallbackAlt callback = new MetadataCallbackAlt(Audio25047.this, activeItem);
                    if (activeItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        pendingInfoTask = task;
                        try {
                            // Asset paths are relative to the playlist folder: folder sounds and
                            // URI bell.mp3 open sounds/bell.mp3, and an empty or null folder
                            // leaves the URI unchanged.
                            String filePath = activeItem.getUri();
                            // The playlist is null while its manager still loads it; the asset is then not found.
                            String folder = playlist != null ? playlist.getFolder() : null;
                            if (folder != null && !"".equals(folder)) {
                                filePath = folder + '/' + filePath;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(filePath);
                            task.execute(new AssetFileDescriptor[] { descriptor });
                        } catch (IOException ioe) {
                            // A missing asset clears both pending fields, so nothing is saved for
                            // a restart, and the error runnable is posted so it runs after this
                            // dialog preparation ends.
                            ioe.printStackTrace();
                            pendingInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new AssetErrorRunnableAlt(Audio25047.this, activeItem));
                            }
                        }
                    }
                    else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        pendingInfoTask = task;
                        task.execute(new String[] { activeItem.getUri() });
                    }
                }
                
            }
            else {
                // Show an error message.
                if (uiHandler != null) {
                    // With no item there is nothing to look up, so an error is posted and the
                    // event is logged.
                    uiHandler.post(new Audio25047ErrorRunnable(Audio25047.this));
                }
                Analytics.trackEvent("Soundboard", "Show Track Info", "Error (AudioItem null)");
            }
        }
        
        // Message dialog
        else if (id == 0) {
            DialogFactory.prepareDialog(dialog);
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        
        // Look for the repeat submenu
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                
                // Check the selected repeat mode
                RepeatMode mode = getRepeatMode();
                
                // Checks the submenu item for the current repeat mode, read through getRepeatMode
                // so a saved preference wins; the off item is the starting id in case no case
                // matches.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                case OFF:
                    id = R.id.repeat_mode_off; // Same as default
                    break;
                
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        
        // Allow superclass to finish preparing the menu.
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Android calls this after onStart and before onResume, so the state is held here and
        // applied in onResume, which then clears it so later resumes do not jump back.
        savedListState = savedInstanceState.getParcelable("listState");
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
        // Marks a configuration change so that onDestroy and onUserLeaveHint leave playback
        // running.
        configurationChanging = true;
        return super.onRetainNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        // Save list position and track info state.
        savedListState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", savedListState);
        // Written only when an info lookup is pending, and a missing key reads back as null in
        // onCreate.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // nothing is written and onCreate falls back to 0.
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
        
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        AdManager.start();
        
        // Set the current level in the ActionBar.
        ActionBarHelper.updateActionBar(getSupportActionBar(), currentListIndex);
        
        // Get the player type from preferences.
        playbackMode = PodcastPreferences.getPlayerType(Audio25047.this);
        
        // Make the service start if it isn't already running.
        if (!serviceBound && !bindRequested) {
            // The bind carries the START action and PLAYER_TYPE 1, and bindRequested keeps a later
            // onStart or playTrackAt from binding again before serviceBound is set.
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev220232.app214731.soundboard.action.START");
            intent.putExtra("net.mivorio.dev220232.app214731.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Add broadcast receivers
        if (audioServiceReceiver == null) {
            // The filter lists exactly the five actions that AudioServiceReceiver tests for.
            IntentFilter filter = new IntentFilter("net.mivorio.dev220232.app214731.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev220232.app214731.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev220232.app214731.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev220232.app214731.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev220232.app214731.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio25047$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev220232.app214731.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev220232.app214731.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio25047$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        if (playlistManagerReceiver == null) {
            // Covers the loaded, not loaded, saved, expanded and error results that
            // PlaylistManagerReceiver checks.
            IntentFilter filter = new IntentFilter("net.mivorio.dev220232.app214731.Audio25047.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev220232.app214731.Audio25047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev220232.app214731.Audio25047.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev220232.app214731.Audio25047.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev220232.app214731.Audio25047.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio25047$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            cacheReceiver = new Audio25047$AudioCacheServiceReceiver(this);
            registerReceiver(cacheReceiver, CacheBroadcasts.filter());
        }
        // Unlike the audio service, the cache service is bound on every start with no flag, and
        // onStop always unbinds it, so these two calls must stay paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        
        Analytics.startSession(this, "Soundboard");
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        // Save any playlist changes
        if (playlistExpandable && !Audio25047_PlaylistManager.isSaving(this)) {
            // Expandable playlists are saved on every stop unless a save is already running.
            savePlaylist();
        }
        
        // Shut down open tasks.
        if (cacheSyncTask != null) {
            // The sync task ends with the stop, and only a later cache broadcast handled by
            // AudioCacheServiceReceiver starts a new one.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // Unbind from the audio service.
        if (serviceBound || bindRequested) {
            // Unbinding is paired with the bind from onStart or playTrackAt, also when that bind
            // has not been answered yet.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        
        // Remove broadcast receivers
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
        
        // Cached views are forgotten so the next lookup after a restart finds the views of the
        // current layout.
        trackTitleView = null;
        
        // Release views.
        progressBar = null;
        // This also clears refreshPending, so a spinner request does not outlive the stop.
        hideRefreshProgress();
        
        AdManager.stop();
        
        Analytics.endSession(this);
    }
    
    @Override
    protected void onUserLeaveHint () {
        
        // Stop playback when the user leaves, unless the configuration is changing.
        if (audioService != null) {
            // Android calls this when the user leaves by choice, such as pressing Home, so
            // playback stops then unless the activity is only being recreated.
            if (!configurationChanging && audioService.isPlaying()) {
                Intent intent = new Intent(audioService.getStopAction());
                startService(intent);
            }
        }
    }
    
}
