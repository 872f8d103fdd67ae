/*
 * Runs audio playback with one MediaPlayer at a time, wrapped in a PlayerController. Commands
 * arrive as calls to play, playUrl, pause, stop, skip and rewind. Each new track goes through
 * itemToPlay and playItem, which release the old player and prepare the new one asynchronously;
 * onStarted then starts it. Every state change passes through setPlayerState, which broadcasts
 * STATE_CHANGED and runs a once-a-second POSITION_CHANGED ticker only while playing. Index changes
 * made here land in the shared playlist, so the board sees them. Subclasses supply the action
 * names, the source types and the on* hooks.
 */
package net.mivorio.dev220232.app214731;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import java.io.IOException;

/**
 * The playback service. A board hands it its Playlist (the very object, which the board keeps
 * comparing with getPlaylist) and starts it with PLAY, PAUSE, STOP, SKIP and REWIND intents; it
 * plays one track at a time, follows the repeat mode when a track ends, and tells the boards
 * what it does through broadcasts of category DEFAULT.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Prefix of every extra name, as in EXTRA + "TRACK_INDEX"; CacheBroadcasts spells out the same
     * prefix, so the two must stay equal.
     */
    static final String EXTRA = "net.mivorio.dev220232.app214731.extra.";
    /**
     * broadcast() appends the event name to this, giving actions such as BROADCAST +
     * "STATE_CHANGED".
     */
    static final String BROADCAST = "net.mivorio.dev220232.app214731.broadcast.";

    /**
     * In the code shown it changes only through setPlayerState, which also drives the position
     * ticker and the STATE_CHANGED broadcast.
     */
    PlayerState playerState = PlayerState.Stopped;
    /**
     * NoFocusNoDuck means focus is not held; stop abandons focus only when the state is anything
     * else.
     */
    FocusState focusState = FocusState.NoFocusNoDuck;
    AudioFocusHelper audioFocus;
    /**
     * Null before the first track, after stop and after a failed prepare; callers check for null
     * or rely on playerState being Playing or Paused.
     */
    PlayerController controller;
    private Playlist playlist;
    private AudioItem currentItem;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private boolean autoPlay;
    /**
     * Set by every itemToPlay call, even one that then rejects its index, and sent with every
     * STATE_CHANGED.
     */
    private int playerType;
    private String nowPlaying;
    private final Handler handler = new Handler();
    /**
     * Reposts itself every 1000 ms; setPlayerState removes it on each change and posts it again
     * only for Playing, so at most one chain runs and it ends on pause or stop.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", getPosition());
            sendBroadcast(intent);
            handler.postDelayed(this, 1000);
        }
    };

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getNextAction();

    public abstract String getPreviousAction();

    /** The PLAYER_TYPE a PLAY without one plays with. */
    abstract int getSourceType();

    abstract int getFallbackType();

    /** Called when the service lets go of its playlist and track. */
    protected abstract void onCleared();

    protected abstract void onPlaying(String trackUrl, long playTime);

    protected abstract void onStopped();

    protected abstract void onReleased();

    protected abstract void onResumed();

    protected abstract void onStatus(String statusMessage);

    abstract void requestAudioFocus();

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocus = new AudioFocusHelper(this);
        // Starts as the same no-track text that stop shows.
        nowPlaying = getString(R.string.no_track);
    }

    @Override
    public void onDestroy() {
        // stop runs while playlist and currentItem are still set, so its hooks and final status
        // see them; only then are they dropped and onCleared called.
        stop();
        playlist = null;
        currentItem = null;
        onCleared();
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The playlist was handed over or changed: take on its repeat mode, and play if asked to. */
    public void notifyPlaylistChanged() {
        if (playlist != null) {
            repeatMode = playlist.getRepeatMode();
            sendBroadcast(broadcast("TRACK_CHANGED"));
            // Autoplay starts only from Stopped, so handing over a playlist never interrupts a
            // track that is playing, paused or preparing.
            if (autoPlay && playerState == PlayerState.Stopped && playlist.getCurrentItem() != null) {
                playItem(playlist.getCurrentItem(), null);
            }
        }
    }

    /** Whether a playlist handed over starts playing its current track by itself. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        // Written through to the shared playlist, so a later notifyPlaylistChanged reads the same
        // mode back.
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
    }

    public PlayOrder getShuffleMode() {
        return playlist != null ? playlist.getShuffleMode() : PlayOrder.SEQUENTIAL;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStreaming() {
        // A paused live stream does not count as streaming.
        return isPlaying() && currentItem != null && currentItem.getSource().isLiveStream();
    }

    /** True while a track is loaded, playing or paused. */
    public boolean hasCurrentTrack() {
        return currentItem != null && playerState != PlayerState.Stopped;
    }

    public String getNowPlayingTitle() {
        return nowPlaying;
    }

    /** The position in the current track in milliseconds, or -1 when none is prepared. */
    public int getPosition() {
        return controller != null && controller.supports(PlayerCommand.SEEK_TO)
                ? controller.player.getCurrentPosition() : -1;
    }

    /** Goes back to the start of the current track. */
    public void resetPosition() {
        if (controller != null && controller.supports(PlayerCommand.SEEK_TO)) {
            controller.seekTo(0);
        }
    }

    /** Plays the TRACK_INDEX track of the playlist, or resumes it when it is the paused one. */
    void play(Intent intent) {
        // itemToPlay has already sent ERROR when it returns null.
        AudioItem item = itemToPlay(intent);
        if (item == null) {
            return;
        }
        // Three outcomes: the paused current track resumes where it stopped; another track, or any
        // track while stopped, is prepared from the start; the current track while playing or
        // preparing is left alone, so a repeated PLAY does not restart it.
        if (item.equals(currentItem) && playerState == PlayerState.Paused
                && controller.supports(PlayerCommand.START)) {
            controller.player.start();
            setPlayerState(PlayerState.Playing);
            showStatus(getTrackName() + " (playing)");
            onResumed();
        } else if (!item.equals(currentItem) || playerState == PlayerState.Stopped) {
            playItem(item, null);
        }
    }

    /** Plays the TRACK_INDEX track from FROM_URI, such as the file the cache downloaded it to. */
    void playUrl(Intent intent) {
        AudioItem item = itemToPlay(intent);
        if (item != null) {
            // FROM_URI replaces the item's own location as data source; unlike play, this always
            // prepares again, even the track already playing.
            playItem(item, intent.getStringExtra(EXTRA + "FROM_URI"));
        }
    }

    private AudioItem itemToPlay(Intent intent) {
        if (playlist == null || playlist.size() == 0) {
            sendError("There is no playlist to play.");
            return null;
        }
        // Without TRACK_INDEX the playlist's current index is used: with current index 3, a PLAY
        // with no extras plays item 3.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", getSourceType());
        if (!playlist.isValidIndex(index)) {
            sendError("There is no track " + index + " to play.");
            return null;
        }
        // Written to the shared playlist before playing, so the board sees the current track and
        // skip or rewind move on from it.
        playlist.setCurrentIndex(index);
        return playlist.getItem(index);
    }

    /** Prepares the item from its asset, its URL, or source when given. */
    private void playItem(AudioItem item, String source) {
        // Releasing first keeps a single MediaPlayer at a time.
        releasePlayer();
        currentItem = item;
        // Sent before preparing, so boards update even when the data source then fails.
        sendBroadcast(broadcast("TRACK_CHANGED"));
        MediaPlayer player = new MediaPlayer();
        controller = new PlayerController(player);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            if (source != null) {
                player.setDataSource(source);
            } else if (item.isAsset()) {
                String folder = playlist.getFolder();
                // Folder "sounds" and uri "a.mp3" open "sounds/a.mp3"; a null or zero-length
                // folder uses the uri alone.
                String name = folder == null || folder.length() == 0 ? item.getUri() : folder + "/" + item.getUri();
                // try-with-resources closes the asset descriptor right after setDataSource; offset
                // and length are passed because an asset lies inside a larger file.
                try (AssetFileDescriptor fd = getAssets().openFd(name)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(item.getUri());
            }
            // Preparing is set before prepareAsync, so the state is already in place when the
            // prepared callback runs.
            setPlayerState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setPlayerState(PlayerState.Stopped);
            sendError("Cannot play " + getTrackName() + ": " + e.getMessage());
        }
    }

    /** Starts the prepared player; onPrepared has set the state and status before. */
    void onStarted() {
        // The controller is marked prepared and focus is requested before the player starts;
        // onPlaying gets the uri and the wall-clock start time.
        controller.setPrepared();
        requestAudioFocus();
        controller.player.start();
        onPlaying(currentItem.getUri(), System.currentTimeMillis());
    }

    /** A track ended: ONE_TRACK plays it again, otherwise the next plays or playback stops. */
    @Override
    public void onCompletion(MediaPlayer player) {
        // When next(AUTOMATIC) returns true the playlist's new current item is prepared; otherwise
        // stop ends playback and gives up focus.
        if (playlist != null && playlist.next(AdvanceMode.AUTOMATIC)) {
            playItem(playlist.getCurrentItem(), null);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion
        // and move on to the next track.
        sendError("Cannot play " + getTrackName() + " (error " + what + ", " + extra + ")");
        stop();
        return true;
    }

    void pause() {
        // Pausing while preparing or stopped does nothing.
        if (playerState == PlayerState.Playing) {
            controller.player.pause();
            setPlayerState(PlayerState.Paused);
            showStatus(getTrackName() + " (paused)");
        }
    }

    void stop() {
        // Captured before the state changes, so onReleased is called only when a player existed;
        // onStopped is called every time.
        boolean released = releasePlayer();
        setPlayerState(PlayerState.Stopped);
        if (audioFocus != null && focusState != FocusState.NoFocusNoDuck) {
            audioFocus.abandon();
            focusState = FocusState.NoFocusNoDuck;
        }
        onStopped();
        if (released) {
            onReleased();
        }
        // currentItem is kept, so hasCurrentTrack turns false while getCurrentItem still returns
        // the last track.
        showStatus(getString(R.string.no_track));
    }

    void skip() {
        // When the playlist does not move, nothing changes and the current track plays on.
        if (playlist != null && playlist.next(AdvanceMode.MANUAL)) {
            playItem(playlist.getCurrentItem(), null);
        }
    }

    void rewind() {
        if (playlist != null && playlist.previous()) {
            playItem(playlist.getCurrentItem(), null);
        }
    }

    void onAudioFocusChange(int change) {
        // Regaining focus restores full volume but does not resume a track paused by an earlier
        // loss; a duckable loss lowers it to a tenth; every other change pauses.
        if (change == AudioManager.AUDIOFOCUS_GAIN) {
            focusState = FocusState.Focused;
            if (controller != null) {
                controller.player.setVolume(1f, 1f);
            }
        } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            focusState = FocusState.NoFocusCanDuck;
            if (controller != null) {
                controller.player.setVolume(0.1f, 0.1f);
            }
        } else {
            focusState = FocusState.NoFocusNoDuck;
            pause();
        }
    }

    void setPlayerState(PlayerState state) {
        playerState = state;
        handler.removeCallbacks(positionTicker);
        if (state == PlayerState.Playing) {
            handler.postDelayed(positionTicker, 1000);
        }
        // Every call is broadcast, even one to the same state, with the state's enum name and the
        // last PLAYER_TYPE.
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        sendBroadcast(intent);
    }

    void showStatus(String status) {
        nowPlaying = status;
        onStatus(status);
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED"));
    }

    /** The current track's title, else its uri, else the no-track text. */
    String getTrackName() {
        if (currentItem != null && currentItem.getTitle() != null && currentItem.getTitle().length() > 0) {
            return currentItem.getTitle();
        }
        return currentItem != null ? currentItem.getUri() : getString(R.string.no_track);
    }

    private boolean releasePlayer() {
        // The return value tells stop whether to call onReleased.
        if (controller == null) {
            return false;
        }
        controller.release();
        controller = null;
        return true;
    }

    private void sendError(String message) {
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        // A receiver's filter must list CATEGORY_DEFAULT, since an intent matches only a filter
        // that lists all of its categories.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
