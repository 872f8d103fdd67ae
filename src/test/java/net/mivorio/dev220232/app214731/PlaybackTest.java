/*
 * Drives AudioService through the intents it answers and checks its playback state. setUp binds to
 * the service, keeps the instance its binder hands back, and builds the Audio21056 playlist from
 * its resource arrays. Each test then attaches that playlist and sends PLAY, PAUSE or STOP with a
 * track index, calling Host.idle() after each so the service has handled the command before
 * anything is asserted. A missing playlist and a missing ringtone sound are checked through the
 * error broadcasts they send.
 */
package net.mivorio.dev220232.app214731;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.os.IBinder;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String ACTION = "net.mivorio.dev220232.app214731.soundboard.action.";
    private static final String BROADCAST = "net.mivorio.dev220232.app214731.broadcast.";
    private static final String RINGTONE = "net.mivorio.dev220232.app214731.SetRingtoneService.";
    private final Context context = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        Host.install();
        context.bindService(new Intent(ACTION + "START"), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // service stays null until this callback has run, which the Host.idle() call below
                // lets happen; every test depends on it being set.
                service = (AudioService) ((ServiceBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        Host.idle();
        playlist = new PlaylistExpander(context).setId("Audio21056/playlist_214731_220232_21056")
                .setTracks(context, R.array.Audio21056_track_files, R.array.Audio21056_track_titles,
                        R.array.Audio21056_track_descriptions, R.array.Audio21056_track_types).build();
    }

    private void send(String action, int index) {
        context.startService(new Intent(ACTION + action).putExtra("net.mivorio.dev220232.app214731.extra.TRACK_INDEX", index));
        Host.idle();
    }

    /**
     * The playlist has to be set and the change announced before PLAY; without a playlist, PLAY
     * only broadcasts an error, as playWithoutAPlaylistSendsAnError shows.
     */
    private void attachAndPlay(int index) {
        service.setPlaylist(playlist);
        service.notifyPlaylistChanged();
        send("PLAY", index);
    }

    private void finishTrack() {
        // Advances the main looper's clock by 1000 ms, which these tests take as long enough for a
        // track to end: after one call the first test already expects track 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        int last = playlist.size() - 1;
        attachAndPlay(0);
        finishTrack();
        assertEquals(playlist.getItem(1), service.getCurrentItem());

        // With the default repeat mode, the end of the last track stops playback instead of
        // wrapping.
        send("PLAY", last);
        finishTrack();
        assertFalse(service.isPlaying());

        // ONE_TRACK replays the finished track, so the last index stays current and still playing.
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        send("PLAY", last);
        finishTrack();
        assertTrue(service.isPlaying());
        assertEquals(playlist.getItem(last), service.getCurrentItem());

        // No PLAY is sent here: the last track is still playing from the repeat above, and under
        // ALL_TRACKS its end wraps to index 0.
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        finishTrack();
        assertEquals(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void pauseThenPlayResumesWhereItWasAndStopEndsWithNoTrack() {
        attachAndPlay(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        send("PAUSE", 0);
        assertTrue(service.isPaused());
        int pausedAt = service.getPosition();
        assertTrue(pausedAt > 0);
        // PLAY for the track that is already paused resumes from pausedAt rather than starting
        // over; the 400 ms above is what makes that position non-zero.
        send("PLAY", 2);
        assertTrue(service.isPlaying());
        assertEquals(pausedAt, service.getPosition());

        send("STOP", 0);
        assertFalse(service.isPlaying());
        // After STOP, the now-playing title falls back to the no_track string.
        assertEquals(context.getString(R.string.no_track), service.getNowPlayingTitle());
    }

    @Test
    public void playWithoutAPlaylistSendsAnError() {
        List<Intent> errors = Host.listen(BROADCAST + "ERROR");
        send("PLAY", 0);
        assertEquals(1, errors.size());
        assertNotNull(errors.get(0).getStringExtra("net.mivorio.dev220232.app214731.extra.ERROR_MESSAGE"));
    }

    @Test
    public void aMissingSoundIsAnErrorAndSetsNoRingtone() {
        // Listening for both the success and the error action lets the test see that exactly one
        // outcome arrives, and which one.
        List<Intent> results = Host.listen(RINGTONE + "RINGTONE_SET", RINGTONE + "ERROR");
        ringtone(new AudioItem("missing.wav", "Missing", "", null, null, null, PlayerType.ASSET));
        Host.waitFor(() -> results.size() == 1);
        assertEquals(RINGTONE + "ERROR", results.get(0).getAction());
        // The default ringtone stays unset, so the failed item was never written as a ringtone.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }

    private void ringtone(AudioItem item) {
        // The explicit class targets SetRingtoneService directly; the item, the folder of the
        // setUp playlist and the ringtone type travel as extras.
        context.startService(new Intent(context, SetRingtoneService.class).putExtra(RINGTONE + "AUDIO_ITEM", item)
                .putExtra(RINGTONE + "AUDIO_FOLDER", playlist.getFolder())
                .putExtra(RINGTONE + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
    }
}
