/*
 * Exercises the playlist managers, IntentServices that answer EXPAND, LOAD and CANCEL with
 * broadcasts, along with PlaylistExpander and the Playlist's own navigation. Requests go to the
 * Audio20870 manager through send(), which returns the first broadcast that arrives after the
 * request. EXPAND turns a shell playlist and four array resource ids into tracks and can save them
 * to a JSON file. LOAD reads that file back, subject to a maximum age. Podcast tracks are fetched
 * from a local TestServer, and every board's manager is checked on its cancel and error paths.
 */
package net.mivorio.dev220232.app214731;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String PM = "net.mivorio.dev220232.app214731.Audio20870.PlaylistManager.";
    /**
     * Extra keys, unlike action and broadcast names, carry no board in their prefix, so the same
     * keys serve every manager.
     */
    private static final String EXTRA = "net.mivorio.dev220232.app214731.PlaylistManager.extra.";
    private static final String FILE = "Audio20870_playlist.json";
    private static final String FOLDER = "Audio20870/playlist_214731_220232_20870";
    private final Context context = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        Host.install();
        broadcasts = Host.listen(PM + "broadcast.PLAYLIST_LOADED", PM + "broadcast.PLAYLIST_NOT_LOADED",
                PM + "broadcast.PLAYLIST_EXPANDED", PM + "broadcast.PLAYLIST_SAVED", PM + "broadcast.ERROR");
    }

    private Intent send(String action, Intent extras) {
        Intent intent = new Intent(PM + "action." + action, null, context, Audio20870_PlaylistManager.class);
        intent.putExtras(extras);
        context.startService(intent);
        // The count is read here and the broadcast at that index returned, so each call yields its
        // own reply even though earlier replies stay in the list.
        int before = broadcasts.size();
        Host.waitFor(() -> broadcasts.size() > before);
        return broadcasts.get(before);
    }

    private Intent expand(boolean save) {
        // The shell carries only a folder id and an owner; its tracks come from the four array ids
        // put in below.
        Playlist shell = new PlaylistExpander(context).setId(FOLDER).setOwner("net.mivorio.dev220232.app214731.Audio20870").build();
        return new Intent().putExtra(EXTRA + "PLAYLIST", shell)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio20870_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio20870_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio20870_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio20870_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    private Intent load(long maxAge) {
        // MAX_AGE_MILLISECS is how old, in milliseconds, the saved file may be before LOAD calls
        // it STALE; 86400000 is one day.
        return new Intent().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void expandThenSaveThenLoadGivesTheBoardsTracksBack() {
        Intent expanded = send("EXPAND", expand(true));
        assertEquals(PM + "broadcast.PLAYLIST_EXPANDED", expanded.getAction());
        // EXPANDED is the first reply; SAVED comes later, which the wait below is for.
        Playlist playlist = expanded.getParcelableExtra(EXTRA + "PLAYLIST");
        String[] titles = context.getResources().getStringArray(R.array.Audio20870_track_titles);
        assertEquals(titles.length, playlist.size());
        assertEquals(titles[1], playlist.getItem(1).getTitle());
        assertEquals(FOLDER, playlist.getFolder());
        Host.waitFor(() -> broadcasts.get(broadcasts.size() - 1).getAction().endsWith("PLAYLIST_SAVED"));
        assertTrue(new File(context.getFilesDir(), FILE).exists());

        Intent loaded = send("LOAD", load(86400000L));
        assertEquals(PM + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(playlist.items, ((Playlist) loaded.getParcelableExtra(EXTRA + "PLAYLIST")).items);
    }

    @Test
    public void loadRefusesAStaleFileAndReportsAMissingOne() throws Exception {
        // No save has happened yet in this test, so LOAD finds no file and reports NOT_FOUND.
        Intent missing = send("LOAD", load(86400000L));
        assertEquals(PM + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        send("EXPAND", expand(true));
        Host.waitFor(() -> broadcasts.get(broadcasts.size() - 1).getAction().endsWith("PLAYLIST_SAVED"));
        // Sleeping 20 ms makes the file older than the 5 ms limit below: written at t and loaded
        // at t+20 or later, and 20 > 5 gives STALE.
        Thread.sleep(20);
        Intent stale = send("LOAD", load(5));
        assertEquals(PM + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void podcastTracksExpandIntoTheirEpisodesAndAFailedFeedGivesNull() throws Exception {
        // Three items: the first has every field and a lower-case url attribute, the second only
        // an upper-case URL attribute, and the third no enclosure at all.
        String feed = "<?xml version=\"1.0\"?><rss><channel><title>Show</title>"
                + "<item><title>One</title><description>First</description><pubDate>Mon, 02 Jan 2023 10:00:00 GMT</pubDate>"
                + "<enclosure url=\"http://h/1.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>Two</title><enclosure URL=\"http://h/2.mp3\"/></item>"
                + "<item><title>No audio</title></item></channel></rss>";
        try (TestServer server = new TestServer()) {
            server.serve("/feed.xml", 200, "application/rss+xml", feed).serve("/gone.xml", 404, "text/plain", "");
            Playlist playlist = new PlaylistExpander("id", "name").setTracks(
                    new String[] {"tone1.wav", server.url("/feed.xml")}, new String[] {"Tone", "Podcast"},
                    new String[] {"", ""}, new String[] {"asset", "podcast"}).build();
            // One asset plus the two items that have an enclosure gives 1 + 2 = 3, so an item with
            // no audio is dropped and the url attribute is matched regardless of case.
            assertEquals(3, playlist.size());
            assertTrue(playlist.getItem(0).isAsset());
            AudioItem first = playlist.getItem(1);
            assertEquals("http://h/1.mp3", first.getUri());
            assertEquals("One", first.getTitle());
            assertEquals("First", first.getDescription());
            assertEquals("Show", first.getAlbum());
            // The year comes from the pubDate, Mon, 02 Jan 2023, giving 2023; the album is the
            // channel's title.
            assertEquals("2023", first.getYear());
            assertTrue(first.isCacheable());
            assertEquals("http://h/2.mp3", playlist.getItem(2).getUri());

            // A feed answered with 404 makes build() return null rather than a playlist without
            // that track.
            assertNull(new PlaylistExpander("id", "name").setTracks(new String[] {server.url("/gone.xml")},
                    new String[] {"Gone"}, new String[] {""}, new String[] {"podcast"}).build());
        }
    }

    /**
     * Every manager, the four with no board included: an EXPAND handled after a CANCEL reports the
     * cancel once, and one without its array ids fails once, each status kept.
     */
    @Test
    public void anExpandAfterACancelOrWithoutItsArraysEndsInOneErrorEverywhere() throws Exception {
        String[] managers = {"20837", "20838", "20870", "20872", "21056", "21057", "21058", "21580",
                "21581", "25047", "25050", "25051", "25057"};
        for (String board : managers) {
            String prefix = "net.mivorio.dev220232.app214731.Audio" + board + ".PlaylistManager";
            Class<? extends IntentService> type = Class.forName(
                    "net.mivorio.dev220232.app214731.Audio" + board + "_PlaylistManager").asSubclass(IntentService.class);
            // onHandleIntent is protected, so it is reached by reflection and runs right here on
            // the test thread.
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            for (boolean cancelFirst : new boolean[] {true, false}) {
                List<Intent> caught = Host.listen(prefix + ".broadcast.ERROR", prefix + ".broadcast.PLAYLIST_EXPANDED");
                IntentService manager = Robolectric.buildService(type).create().get();
                Intent request = new Intent(prefix + ".action.EXPAND");
                if (cancelFirst) {
                    // CANCEL goes through onStartCommand, as a started service receives it, before
                    // a complete EXPAND request is handled; the expected status is then
                    // CANCELLED_EXPANDING.
                    manager.onStartCommand(new Intent(prefix + ".action.CANCEL"), 0, 1);
                    request.putExtras(expand(false));
                } else {
                    // Only the shell playlist is given here, with no array ids, which must end in
                    // ERROR_EXPANDING.
                    request.putExtra(EXTRA + "PLAYLIST", new PlaylistExpander(context).setId(FOLDER).build());
                }
                handle.invoke(manager, request);
                Host.idle();
                String status = cancelFirst ? "CANCELLED_EXPANDING" : "ERROR_EXPANDING";
                // Passing board as the message names the failing manager; exactly one broadcast,
                // ERROR or EXPANDED, may arrive per case.
                assertEquals(board, 1, caught.size());
                assertEquals(board, status, caught.get(0).getStringExtra(EXTRA + "STATUS"));
                // The same status is also kept in shared preferences named by the manager's
                // prefix, under the key STATUS.
                assertEquals(board, status, context.getSharedPreferences(prefix, 0).getString("STATUS", null));
            }
        }
    }

    /** What completion does at the last track is PlaybackTest's; here the user's previous and next. */
    @Test
    public void previousAndManualNextFollowTheRepeatModeAtTheEnds() {
        Playlist playlist = new PlaylistExpander(context).setId(FOLDER).setTracks(context,
                R.array.Audio20870_track_files, R.array.Audio20870_track_titles,
                R.array.Audio20870_track_descriptions, R.array.Audio20870_track_types).build();
        int last = playlist.size() - 1;

        // At index 0 with the default repeat mode, previous() refuses and leaves the index where
        // it was.
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());

        playlist.setRepeatMode(RepeatMode.ONE_TRACK);
        playlist.setCurrentIndex(last);
        // A manual next under ONE_TRACK still moves on, wrapping from the last track to 0 instead
        // of repeating it.
        assertTrue(playlist.next(AdvanceMode.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
        // Under ALL_TRACKS, previous() from index 0 wraps to the last track.
        assertTrue(playlist.previous());
        assertEquals(last, playlist.getCurrentIndex());
    }
}
