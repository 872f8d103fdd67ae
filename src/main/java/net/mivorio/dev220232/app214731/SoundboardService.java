package net.mivorio.dev220232.app214731;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/** This class provides the AudioService background service for this app. */
public class SoundboardService extends AudioService {

    /** Method to retrieve action string for playing. */
    @Override
    public final String getPlayAction() {
        // onStartCommand matches incoming intents against these exact strings, so senders must use
        // the same values.
        return "net.mivorio.dev220232.app214731.soundboard.action.PLAY";
    }

    /** Method to retrieve action string for pausing. */
    @Override
    public final String getPauseAction() {
        return "net.mivorio.dev220232.app214731.soundboard.action.PAUSE";
    }

    /** Method to retrieve action string for stopping. */
    @Override
    public final String getStopAction() {
        return "net.mivorio.dev220232.app214731.soundboard.action.STOP";
    }

    /** Method to retrieve action string for skipping. */
    @Override
    public final String getNextAction() {
        return "net.mivorio.dev220232.app214731.soundboard.action.SKIP";
    }

    /** Method to retrieve action string for rewinding. */
    @Override
    public final String getPreviousAction() {
        return "net.mivorio.dev220232.app214731.soundboard.action.REWIND";
    }

    @Override
    final int getSourceType() {
        return 1;
    }

    @Override
    final int getFallbackType() {
        return 2;
    }

    /** No-op hooks from the base class. */
    @Override
    protected final void onCleared() {
    }

    @Override
    protected final void onPlaying(final String trackUrl, final long playTime) {
    }

    @Override
    protected final void onStopped() {
    }

    @Override
    protected final void onReleased() {
    }

    @Override
    protected final void onResumed() {
    }

    @Override
    protected final void onStatus(final String statusMessage) {
    }

    /** Dispatches the action of the incoming intent. */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int id) {
        String action = intent.getAction();
        // An action that matches none of the branches is ignored, and the service still returns
        // START_NOT_STICKY.
        if (action.equals(getPlayAction())) {
            play(intent);
        } else if (action.equals(getPauseAction())) {
            pause();
        } else if (action.equals(getNextAction())) {
            skip();
        } else if (action.equals(getStopAction())) {
            stop();
        } else if (action.equals(getPreviousAction())) {
            rewind();
        } else if (action.equals("net.mivorio.dev220232.app214731.soundboard.action.URL")) {
            playUrl(intent);
        }
        // The system will not recreate this service after killing it unless new intents are
        // pending.
        return Service.START_NOT_STICKY;
    }

    /** Returns a binder for this service. */
    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder(this);
    }

    /** Called when the media player is prepared; marks playback as started. */
    @Override
    public void onPrepared(final MediaPlayer player) {
        // The state and status are updated before onStarted runs.
        setPlayerState(PlayerState.Playing);
        showStatus(getTrackName() + " (playing)");
        onStarted();
    }

    /** Requests audio focus for the music stream if not already focused. */
    @Override
    final void requestAudioFocus() {
        // A request is made only when not already Focused. A null audioFocus or a refused request
        // leaves focusState as it was, so the next call tries again.
        if (focusState != FocusState.Focused && audioFocus != null
                && audioFocus.request(AudioManager.STREAM_MUSIC))
            focusState = FocusState.Focused;
    }

    /**
     * Seeks back to the start if already playing, then plays the intent.
     */
    @Override
    final void play(final Intent intent) {
        // When a track is already playing, it rewinds to 0 first, but only if the controller
        // supports SEEK_TO. The base play then handles the intent either way.
        if (playerState == PlayerState.Playing) {
            if (controller != null) {
                if (controller.supports(PlayerCommand.SEEK_TO))
                    controller.seekTo(0);
            }
        }
        super.play(intent);
    }
}
