/*
 * A thin wrapper around AudioManager that requests full focus, drops it again, and forwards focus
 * changes to AudioService.
 */
package net.mivorio.dev220232.app214731;

import android.content.Context;
import android.media.AudioManager;

/** Asks for and gives up audio focus for the playback service, and passes focus changes on to it. */
final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    boolean request(int streamType) {
        // Returns true only for AUDIOFOCUS_REQUEST_GRANTED; any other result, such as a failed
        // request, gives false.
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    void abandon() {
        // AudioManager matches the listener, so this must be called on the same helper that made
        // the request.
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int change) {
        // The change code, such as a loss or a transient loss, is passed on unchanged.
        service.onAudioFocusChange(change);
    }
}
