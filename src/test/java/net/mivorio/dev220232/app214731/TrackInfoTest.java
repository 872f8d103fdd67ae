/*
 * Checks the two background tasks that fetch track details. NetTrackInfoTask asks a stream's
 * server for its status. AssetTrackInfoTask reads an asset's tags through MediaMetadataRetriever,
 * whose shadow is fed metadata or an exception keyed to that exact asset. Each helper starts a
 * task with a callback and waits for the callback before returning what it received.
 */
package net.mivorio.dev220232.app214731;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String ASSETS = "Audio25050/playlist_214731_220232_25050/";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.install();
        // The retriever knows an asset by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    private StreamStatus status(String streamUrl) {
        // The wait ends only on a non-null status, so this helper suits results that are never
        // null, such as StreamStatus.empty().
        AtomicReference<StreamStatus> result = new AtomicReference<>();
        new NetTrackInfoTask(result::set).execute(streamUrl);
        Host.waitFor(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void aMissingOrGarbledStatusPageGivesTheEmptyStatus() throws Exception {
        try (TestServer missing = new TestServer(); TestServer garbled = new TestServer()) {
            // garbled answers /7.html with a page that holds no status, while missing registers no
            // paths and answers 404 to everything.
            garbled.serve("/7.html", 200, "text/html", "<html>It works!</html>");
            // assertSame: a failed or unreadable status gives the single shared empty instance,
            // not merely an equal one.
            assertSame(StreamStatus.empty(), status(missing.url("/stream")));
            assertSame(StreamStatus.empty(), status(garbled.url("/stream")));
        }
    }

    private MediaMetadata[] metadata(String asset) throws Exception {
        MediaMetadata[] result = new MediaMetadata[1];
        // A separate done flag is needed because the callback may hand over null, so a null result
        // cannot stand for "not yet".
        boolean[] done = new boolean[1];
        new AssetTrackInfoTask(m -> {
            result[0] = m;
            done[0] = true;
        }).execute(context.getAssets().openFd(ASSETS + asset));
        Host.waitFor(() -> done[0]);
        return result;
    }

    @Test
    public void anAssetsTagsAreReadAndAnUnreadableOneGivesNull() throws Exception {
        try (AssetFileDescriptor fd = context.getAssets().openFd(ASSETS + "tone1.wav")) {
            // The key is built from the same descriptor offset and length the task sees when it
            // opens the asset again, so the shadow's lookup matches.
            DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ocean Band");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Waves");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        }
        MediaMetadata tags = metadata("tone1.wav")[0];
        assertEquals("Ocean Band", tags.getArtist());
        assertEquals("Waves", tags.getAlbum());
        assertEquals("2019", tags.getYear());

        try (AssetFileDescriptor fd = context.getAssets().openFd(ASSETS + "tone2.wav")) {
            // An exception registered for tone2 makes the retriever fail on it, and the task then
            // reports null.
            ShadowMediaMetadataRetriever.addException(
                    DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                    new IllegalArgumentException("not audio"));
        }
        assertNull(metadata("tone2.wav")[0]);
    }
}
