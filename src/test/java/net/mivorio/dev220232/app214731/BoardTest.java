/*
 * Runs once for each board activity, named Audio plus each id in BoardDataTest.BOARDS. Each board
 * is launched through Robolectric with a launcher intent, and setup waits until its audio cache
 * reports its map as loaded. The helpers drive the board as a user would, through list taps,
 * button clicks and options or context menu choices, and most then run the main looper so that
 * posted service work is done before the assertions. Results are read back from the
 * SoundboardService and AudioCacheService instances that Host keeps, and a TestServer answers the
 * board's network requests.
 */
package net.mivorio.dev220232.app214731;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Each job of a board, through the board as the launcher starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class BoardTest {
    private static final String PACKAGE = "net.mivorio.dev220232.app214731";
    /**
     * Prefix for the playlist manager's extras; loadPlaylist puts the playlist under EXTRA +
     * "PLAYLIST".
     */
    private static final String EXTRA = PACKAGE + ".PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> boards() {
        List<Object[]> boards = new ArrayList<>();
        for (String board : BoardDataTest.BOARDS) {
            // The parameter is the activity's simple class name, such as Audio21056. start() turns
            // it into a class, and array() uses it as a resource prefix.
            boards.add(new Object[] {"Audio" + board});
        }
        return boards;
    }

    private final String board;
    private ActivityController<? extends SherlockListActivity> controller;
    private SherlockListActivity activity;
    private TestServer server;

    public BoardTest(String board) {
        this.board = board;
    }

    @Before
    public void start() throws Exception {
        // Host's state is static, so install() must run before each test to drop the services and
        // bindings left by the previous one.
        Host.install();
        server = new TestServer();
        // asSubclass fails at once if a board class is not a SherlockListActivity.
        Class<? extends SherlockListActivity> type = Class.forName(PACKAGE + "." + board).asSubclass(SherlockListActivity.class);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(PACKAGE, type.getName());
        // The receiver is registered before the activity is built, so a LOADED broadcast sent
        // during setup is not missed.
        List<Intent> cacheLoaded = Host.listen(PACKAGE + ".AudioCache.broadcast.LOADED");
        controller = Robolectric.buildActivity(type, launcher).setup();
        activity = controller.get();
        // The board's cache map is read in the background; until it is there, the cache service
        // keeps its entries in an empty map that the loaded one replaces.
        Host.waitFor(() -> !cacheLoaded.isEmpty());
    }

    @After
    public void stop() {
        server.close();
    }

    private String[] array(String name) {
        return activity.getResources().getStringArray(
                activity.getResources().getIdentifier(board + "_" + name, "array", PACKAGE));
    }

    private AudioService service() {
        // Host hands back the running instance, or null while the board has not started
        // SoundboardService.
        return Host.service(SoundboardService.class);
    }

    private AudioItem row(int position) {
        return (AudioItem) activity.getListAdapter().getItem(position);
    }

    private boolean marked(int position) {
        ListView list = activity.getListView();
        // Marking is read from a freshly built view of the row, so it reflects the adapter's
        // current state rather than a view on screen.
        return activity.getListAdapter().getView(position, null, list).findViewById(R.id.item_mark).getVisibility() == View.VISIBLE;
    }

    private void tap(int position) {
        ListView list = activity.getListView();
        // The position is passed as both the position and the row id.
        list.performItemClick(activity.getListAdapter().getView(position, null, list), position, position);
        Host.idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Host.idle();
    }

    private Menu optionsMenu() {
        // A fresh MenuBuilder is built on every call and is both created and prepared, so checked
        // states and the share history reflect the activity as it is now.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void option(int id) {
        Menu menu = optionsMenu();
        com.actionbarsherlock.view.MenuItem item = menu.findItem(id);
        // findItem gives null for an id that the prepared menu does not hold.
        activity.onOptionsItemSelected(item);
        Host.idle();
    }

    private void contextEntry(int position, int group) {
        chooseContextEntry(position, group);
        Host.idle();
    }

    /** Opens the list's context menu on a row and chooses the entry of a group. */
    private void chooseContextEntry(int position, int group) {
        List<RoboMenuItem> entries = new ArrayList<>();
        // The proxy records only the four-argument add(groupId, itemId, order, title) calls, as
        // RoboMenuItems. Any other call returns the proxy when its return type allows chaining, or
        // null otherwise, so header and other calls made while building the menu do not fail.
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ContextMenu.class}, (proxy, method, args) -> {
                    if (method.getName().equals("add") && args.length == 4) {
                        RoboMenuItem item = new RoboMenuItem((Integer) args[1]);
                        item.setGroupId((Integer) args[0]);
                        entries.add(item);
                        return item;
                    }
                    return method.getReturnType().isInstance(proxy) ? proxy : null;
                });
        View row = activity.getListAdapter().getView(position, null, activity.getListView());
        activity.onCreateContextMenu(menu, activity.getListView(), new AdapterView.AdapterContextMenuInfo(row, position, position));
        RoboMenuItem chosen = null;
        // When several entries share the group, the last one added is chosen.
        for (RoboMenuItem entry : entries) {
            if (entry.getGroupId() == group) {
                chosen = entry;
            }
        }
        assertNotNull("no entry of group " + group, chosen);
        // Unlike contextEntry, this does not run the looper afterwards, so whatever work the
        // choice posts stays queued.
        activity.onContextItemSelected(chosen);
    }

    /** Hands the board a playlist of the given tracks, as its playlist manager does. */
    private void loadPlaylist(String[] files, String[] types) {
        // Titles and descriptions are made up as "Track i" and "About track i"; only the files and
        // types come from the caller.
        String[] titles = new String[files.length];
        String[] descriptions = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + i;
            descriptions[i] = "About track " + i;
        }
        // board.substring(5) drops the "Audio" prefix, so Audio21056 gives the folder
        // Audio21056/playlist_214731_220232_21056, the same layout BoardDataTest opens.
        String folder = board + "/playlist_214731_220232_" + board.substring(5);
        Playlist playlist = new PlaylistExpander(folder, folder).setTracks(files, titles, descriptions, types).build();
        // The action is specific to each board, and the intent carries category DEFAULT.
        activity.sendBroadcast(new Intent(PACKAGE + "." + board + ".PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "PLAYLIST", playlist));
        Host.idle();
        // Once the looper has run, the list must show exactly the tracks just loaded.
        assertEquals(files.length, activity.getListAdapter().getCount());
    }

    @Test
    public void opensWithTheBoardsTracks() {
        String[] titles = array("track_titles");
        assertEquals(titles.length, activity.getListAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], row(i).getTitle());
        }
    }

    @Test
    public void aTapPlaysTheTrackAndMarksItsRow() {
        tap(1);
        assertTrue(service().isPlaying());
        assertEquals(row(1), service().getCurrentItem());
        assertTrue(marked(1));
        assertFalse(marked(0));
    }

    @Test
    public void theTransportButtonsAndTheStopItemReachTheService() {
        // tap(0) starts row 0 first, so next and prev have a current item to move from.
        tap(0);
        click(R.id.pause);
        assertTrue(service().isPaused());
        click(R.id.play);
        assertTrue(service().isPlaying());
        click(R.id.next);
        assertEquals(row(1), service().getCurrentItem());
        click(R.id.prev);
        assertEquals(row(0), service().getCurrentItem());
        click(R.id.stop);
        assertFalse(service().isPlaying());
        click(R.id.play);
        assertTrue(service().isPlaying());
        // The stop item in the options menu is checked on its own, apart from the stop button.
        option(R.id.stop);
        assertFalse(service().isPlaying());
    }

    @Test
    public void aFreshCopyOfThePlaylistKeepsThePlayingRowAndNextGoesOnFromIt() {
        String[] files = array("track_files");
        String[] types = array("track_types");
        // The first load repeats the board's own tracks, so the rows still match the resource
        // list.
        loadPlaylist(files, types);
        tap(1);
        // Loading the same tracks again must keep row 1 marked and leave next stepping from it to
        // row 2.
        loadPlaylist(files, types);
        assertTrue(marked(1));
        click(R.id.next);
        assertEquals(row(2), service().getCurrentItem());

        // the same tracks the other way round: the playing track keeps its mark at its new row
        String[] reversed = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            reversed[files.length - 1 - i] = files[i];
        }
        loadPlaylist(reversed, types);
        // Row 2 of the original list lands at files.length - 3 in the reversed one; with 9 tracks
        // that is row 6, so next must play reversed[7].
        int playing = files.length - 1 - 2;
        assertTrue(marked(playing));
        click(R.id.next);
        // Compared by URI, because the reload made new item objects.
        assertEquals(reversed[playing + 1], service().getCurrentItem().getUri());
    }

    @Test
    public void theRepeatMenuAndIndicatorSetTheMode() {
        // The preferences file is named after the package plus .SoundBoardActivity, and the
        // REPEAT_MODE key holds the enum's name.
        SharedPreferences preferences = activity.getSharedPreferences(PACKAGE + ".SoundBoardActivity", 0);
        option(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertEquals("ALL_TRACKS", preferences.getString("REPEAT_MODE", null));
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        // Each indicator click steps the mode: from ALL_TRACKS to OFF, then from OFF to ONE_TRACK.
        click(R.id.indicator_repeat_box);
        assertEquals(RepeatMode.OFF, service().getRepeatMode());
        click(R.id.indicator_repeat_box);
        assertEquals(RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals("ONE_TRACK", preferences.getString("REPEAT_MODE", null));
    }

    @Test
    public void theShuffleMenuAndIndicatorSetThePlayOrder() {
        tap(0);
        click(R.id.indicator_shuffle_box);
        assertEquals(PlayOrder.SHUFFLE, service().getShuffleMode());
        click(R.id.indicator_shuffle_box);
        assertEquals(PlayOrder.SEQUENTIAL, service().getShuffleMode());
        option(R.id.shuffle_mode_on);
        assertEquals(PlayOrder.SHUFFLE, service().getShuffleMode());
        option(R.id.shuffle_mode_off);
        assertEquals(PlayOrder.SEQUENTIAL, service().getShuffleMode());
    }

    @Test
    public void aBoardStoppedBeforeItsServiceAnswersKeepsNoBindingAndBindsOnItsNextStart() {
        // The first instance's bindings are already counted; the second instance's are measured
        // against that count.
        int before = Host.ServiceHost.connections.size();
        ActivityController<? extends SherlockListActivity> second = Robolectric.buildActivity(
                activity.getClass(), activity.getIntent()).create().start();
        // The stop comes before the looper has answered the binds, so Host's posted callbacks find
        // the connections gone and deliver nothing.
        second.stop();
        Host.idle();
        assertEquals(before, Host.ServiceHost.connections.size());
        second.start();
        Host.idle();
        // A start adds two connections, so the count rises by exactly two.
        assertEquals(before + 2, Host.ServiceHost.connections.size());
    }

    @Test
    public void aSoundBecomesEachKindOfDefaultButNotWithoutStorage() {
        // With storage unmounted, the first attempt must show a toast and set no default ringtone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextEntry(0, 1);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("external storage"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Groups 1, 2 and 3 pair with the ringtone, notification and alarm types in that order,
        // each tried on a different row.
        int[] groups = {1, 2, 3};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            int type = types[i];
            contextEntry(i, groups[i]);
            // The default is polled for with waitFor rather than checked once after a single
            // looper run.
            Host.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, type) != null);
        }
    }

    @Test
    public void aTrackIsSharedFromTheMenusWithTheListeningToText() {
        contextEntry(1, 4);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text starts with "Listening to" and the tapped row's title.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to " + row(1).getTitle()));

        // A made-up target that answers ACTION_SEND with text/plain. Preparing the options menu is
        // expected to record it as one activity in share_history.xml.
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "com.example.mail";
        target.activityInfo.name = "com.example.mail.Share";
        target.activityInfo.applicationInfo = new ApplicationInfo();
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), target);
        optionsMenu();
        assertEquals(1, ActivityHistoryModel.getInstance(activity, "share_history.xml").getActivityCount());
    }

    /** Waits for the track info dialog and gives its title. */
    private String dialogTitleText() {
        // The dialog is used only once it is showing and has its title view, so a dialog that is
        // not yet filled is not read.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndAStreamsStatus() {
        contextEntry(0, 6);
        // For an asset row, the title is the row's own title.
        assertEquals(row(0).getTitle(), dialogTitleText());

        // The page served at /7.html gives the stream's info. The title must end with the page's
        // trailing "Night, Mix", and the status text must begin with "Status: online".
        server.serve("/7.html", 200, "text/html", "<html><body>3,1,9,50,2,64,Night, Mix</body></html>");
        loadPlaylist(new String[] {server.url("/live")}, new String[] {"stream"});
        // reset() drops the first dialog, so dialogTitleText waits for the new one.
        ShadowDialog.reset();
        contextEntry(0, 6);
        String title = dialogTitleText();
        assertTrue(title, title.endsWith("Night, Mix"));
        TextView status = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text);
        assertTrue(status.getText().toString().startsWith("Status: online"));
    }

    /** Track info asked for while a refresh runs, and the board turned before the info comes. */
    @Test
    public void trackInfoOfAnAssetComesAfterARotationWhileThePlaylistIsExpanded() {
        List<Runnable> waiting = new ArrayList<>();
        // AsyncTasks are collected in waiting instead of being run, so the info load cannot finish
        // before the rotation.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        // commit() writes the EXPANDING status synchronously, before the info is asked for.
        activity.getSharedPreferences(PACKAGE + "." + board + ".PlaylistManager", 0).edit()
                .putString("STATUS", "EXPANDING").commit();
        chooseContextEntry(0, 6);
        // recreate() replaces the activity, so the pending load has to reach the new instance; the
        // activity field is read again afterwards.
        controller.recreate();
        activity = controller.get();
        // the platform shows again the dialog that was up (Robolectric keeps no managed dialogs)
        activity.showDialog(3);
        // Running the held tasks finishes the load after the rotation, and the title must be the
        // board's first track title.
        waiting.forEach(Runnable::run);
        assertEquals(array("track_titles")[0], dialogTitleText());
    }

    @Test
    public void aFileIsDownloadedPlayedFromTheCacheAndDeleted() {
        // 4096 zero bytes; only their length is checked after the download.
        byte[] sound = new byte[4096];
        server.serve("/song.mp3", 200, "audio/mpeg", sound);
        String uri = server.url("/song.mp3");
        loadPlaylist(new String[] {uri}, new String[] {"file"});
        AudioCacheService cache = Host.service(AudioCacheService.class);

        // In this test, group 12 downloads the track, group 11 plays it from the cache and group
        // 19 deletes it.
        contextEntry(0, 12);
        Host.waitFor(() -> cache.isSaved(uri));
        File file = new File(cache.getFilePath(uri));
        assertEquals(sound.length, file.length());

        contextEntry(0, 11);
        Host.waitFor(() -> service().isPlaying());
        assertEquals(uri, service().getCurrentItem().getUri());

        contextEntry(0, 19);
        // Deleting must clear the saved flag and remove the file itself.
        Host.waitFor(() -> !cache.isSaved(uri));
        assertFalse(file.exists());
    }

    @Test
    public void theTroubleshootingItemOpensDialogZero() {
        option(R.id.troubleshooting);
        // Dialog 0 goes through the activity's managed dialogs, which is how Robolectric knows its
        // id.
        assertEquals(Integer.valueOf(0), shadowOf(activity).getLastShownDialogId());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
