/*
 * Reads a track's tags with MediaMetadataRetriever on a background thread. The result, or null on
 * any failure, goes to the listener on the main thread.
 */
package net.mivorio.dev220232.app214731;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track from its http(s) URL or its file path. */
public final class RemoteTrackInfoTask extends TrackInfoLoader<String, MediaMetadata> {
    private final MetadataListener listener;

    public RemoteTrackInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected MediaMetadata doInBackground(String... uris) {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            // Only the first argument is read. http and https URLs use the overload that takes
            // request headers, here an empty map; anything else is treated as a local path.
            if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return new MediaMetadata(retriever);
        } catch (Exception e) {
            // Any error, even a missing argument, gives null instead of an exception.
            return null;
        }
    }

    @Override
    protected void onPostExecute(MediaMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
