/*
 * Exercises AudioCacheService against a local TestServer: downloads that fail, a download
 * cancelled midway, and per-board cache files saved and loaded back. setUp binds the service
 * through Host, which creates a single instance and hands back its binder once the looper runs. It
 * also listens for every cache broadcast, so a test can block on one with await. Each outcome is
 * checked both through the service's status, saved flag and file path, and through the files on
 * disk, including any .part file.
 */
package net.mivorio.dev220232.app214731;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String BROADCAST = "net.mivorio.dev220232.app214731.AudioCache.broadcast.";
    /**
     * The array is static, so every setUp fills it again with 7s before it is served.
     */
    private static final byte[] SOUND = new byte[20000];
    private final Context context = RuntimeEnvironment.getApplication();
    private final TestServer server;
    private AudioCacheService cache;
    private List<Intent> broadcasts;

    public CacheTest() throws Exception {
        // JUnit makes a new instance for each test, so each test gets its own server, which
        // tearDown closes.
        server = new TestServer();
    }

    @Before
    public void setUp() {
        Host.install();
        Arrays.fill(SOUND, (byte) 7);
        server.serve("/sound.mp3", 200, "audio/mpeg", SOUND)
                .serve("/missing.mp3", 404, "text/plain", "no")
                .serve("/portal.mp3", 200, "text/html", "<html>log in first</html>")
                .serve("/slow.mp3", exchange -> {
                    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    exchange.sendResponseHeaders(200, 0);
                    try (OutputStream out = exchange.getResponseBody()) {
                        // 200 chunks of 1000 bytes with 50 ms pauses keep the response open for
                        // about ten seconds, which leaves time to cancel it.
                        for (int i = 0; i < 200; i++) {
                            out.write(SOUND, 0, 1000);
                            out.flush();
                            Thread.sleep(50);
                        }
                    } catch (Exception e) {
                        // the client hung up
                    }
                });
        broadcasts = Host.listen(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR",
                BROADCAST + "DELETED", BROADCAST + "LOADED", BROADCAST + "SAVED", BROADCAST + "DOWNLOADING");
        // The connection only stores the instance. Host delivers it on the main looper, so the
        // idle() below is what sets cache.
        context.bindService(new Intent(context, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                cache = (AudioCacheService) ((ServiceBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        Host.idle();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Intent await(String action) {
        // Waits for and returns the first matching broadcast caught so far; tests clear broadcasts
        // first when an earlier one would match.
        Host.waitFor(() -> broadcasts.stream().anyMatch(i -> i.getAction().equals(BROADCAST + action)));
        return broadcasts.stream().filter(i -> i.getAction().equals(BROADCAST + action)).findFirst().get();
    }

    @Test
    public void aMissingFileAndAPortalPageEndInErrorWithNothingLeft() {
        // Both a 404 and a 200 response carrying an HTML page must end as ERROR, leaving neither
        // the file nor a .part file behind.
        for (String path : new String[] {"/missing.mp3", "/portal.mp3"}) {
            broadcasts.clear();
            String uri = server.url(path);
            cache.download(uri, false, false);
            await("ERROR");
            assertEquals(CacheState.ERROR, cache.getStatus(uri));
            assertFalse(cache.isSaved(uri));
            assertFalse(new File(cache.getFilePath(uri)).exists());
            assertFalse(new File(cache.getFilePath(uri) + ".part").exists());
        }
    }

    @Test
    public void aCancelledDownloadLeavesNoPartialFile() {
        String uri = server.url("/slow.mp3");
        cache.download(uri, false, false);
        // The cancel waits for DOWNLOADING, so the transfer has begun and a partial file may
        // exist.
        await("DOWNLOADING");
        cache.cancelDownload(uri);
        Host.waitFor(() -> cache.getStatus(uri) == CacheState.CANCELLED);
        // The .part file can still be there when the status turns CANCELLED, so its removal is
        // waited for separately.
        Host.waitFor(() -> !new File(cache.getFilePath(uri) + ".part").exists());
        assertFalse(cache.isSaved(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());

        // A cancel that matches no running download is no job of its own, and no error.
        broadcasts.clear();
        // This cancel is sent straight to the downloader service, for a uri whose download has
        // already ended.
        context.startService(new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, uri));
        String next = server.url("/sound.mp3");
        cache.download(next, false, false);
        await("DOWNLOADED");
        assertTrue(cache.isSaved(next));
        // The stray cancel leaves the earlier CANCELLED status as it was.
        assertEquals(CacheState.CANCELLED, cache.getStatus(uri));
        assertFalse(broadcasts.stream().anyMatch(i -> i.getAction().equals(BROADCAST + "ERROR")));
    }

    @Test
    public void eachBoardsCacheFileIsSavedAndLoadedBack() {
        // A new file loads as an empty map, and the entries set next go into A's map.
        cache.queueLoad("A_cache.dat");
        await("LOADED");
        assertFalse(cache.contains("http://h/a.mp3"));
        cache.setPath("http://h/a.mp3", "/somewhere/a.mp3");
        cache.setSaved("http://h/a.mp3", true);
        cache.setStatus("http://h/a.mp3", CacheState.DOWNLOADED);

        broadcasts.clear();
        cache.queueLoad("B_cache.dat");
        // Loading B replaces the map, so A's entry disappears. The wait matches on the FILENAME
        // extra, because each load sends its own LOADED broadcast.
        Host.waitFor(() -> broadcasts.stream().anyMatch(i -> "B_cache.dat".equals(
                i.getStringExtra("net.mivorio.dev220232.app214731.extra.FILENAME")) && i.getAction().endsWith("LOADED")));
        assertFalse(cache.contains("http://h/a.mp3"));

        broadcasts.clear();
        // Loading A again must bring back its path, saved flag and status from A's file.
        cache.queueLoad("A_cache.dat");
        Host.waitFor(() -> broadcasts.stream().anyMatch(i -> "A_cache.dat".equals(
                i.getStringExtra("net.mivorio.dev220232.app214731.extra.FILENAME")) && i.getAction().endsWith("LOADED")));
        assertEquals("/somewhere/a.mp3", cache.getFilePath("http://h/a.mp3"));
        assertTrue(cache.isSaved("http://h/a.mp3"));
        assertEquals(CacheState.DOWNLOADED, cache.getStatus("http://h/a.mp3"));
    }
}
