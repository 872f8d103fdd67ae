/*
 * A background task that turns an asset descriptor into a MediaMetadata and hands it, or null, to
 * the listener on completion.
 */
package net.mivorio.dev220232.app214731;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a board's sound from its asset descriptor, which it closes. */
public final class AssetTrackInfoTask extends TrackInfoLoader<AssetFileDescriptor, MediaMetadata> {
    private final MetadataListener listener;

    public AssetTrackInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected MediaMetadata doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is used. Both resources are closed when the block ends, so
        // MediaMetadata must copy everything it needs in its constructor.
        try (AssetFileDescriptor fd = descriptors[0]; MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return new MediaMetadata(retriever);
        } catch (Exception e) {
            // Any failure, including a bad descriptor, gives the listener null instead of an
            // exception.
            return null;
        }
    }

    @Override
    protected void onPostExecute(MediaMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
