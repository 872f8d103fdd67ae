/*
 * Walks the board's playlist in the background and corrects each track's cache entry. Saved marks
 * are dropped when caching is off or the file is gone. Queued cacheable tracks go back to download
 * while auto cache is on. Playing states left on other tracks become STOPPED. The track the
 * service is on gets PLAYING, STREAMING or PAUSED, and the result tells onPostExecute whether to
 * redraw the list on the main thread.
 */
package net.mivorio.dev220232.app214731;

import android.app.ListActivity;
import android.os.AsyncTask;
import android.widget.BaseAdapter;

import java.io.File;

/**
 * The cache sync task of the boards that have none of their own (Audio20870, Audio21057,
 * Audio25057): brings the cache entries of the board's playlist in line with the files still
 * there and with playback, as the other boards' sync tasks do.
 */
final class BoardCacheSyncTask extends AsyncTask<Object, Void, Boolean> {
    private final ListActivity board;
    private final Playlist playlist;
    private final AudioService service;
    private final AudioCacheService cache;

    BoardCacheSyncTask(ListActivity board, Playlist playlist, AudioService service, AudioCacheService cache) {
        this.board = board;
        this.playlist = playlist;
        this.service = service;
        this.cache = cache;
    }

    /** True when a saved mark or a state changed, so the list is redrawn. */
    @Override
    protected final Boolean doInBackground(Object... params) {
        boolean updated = false;
        // With no playlist or cache there is nothing to check, and the list is not redrawn.
        if (playlist == null || cache == null) {
            return updated;
        }
        boolean keepCache = PlaybackFlags.isCachingEnabled();
        boolean requeue = PlaybackFlags.isAutoCacheEnabled();
        // The service's current item counts only when the service holds this same playlist;
        // otherwise every track is compared with AudioItem.empty().
        boolean isCurrentPlaylist = service != null && playlist.isSamePlaylist(service.getPlaylist());
        AudioItem currentItem = isCurrentPlaylist ? service.getCurrentItem() : AudioItem.empty();
        // Cancellation is checked before each track, so a cancelled run stops midway and keeps the
        // changes made so far.
        for (int i = 0; i < playlist.size() && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            String key = item.getUri();
            boolean isCurrentItem = AudioItem.isSame(item, currentItem);
            if (cache.contains(key)) {
                CacheItem cacheItem = cache.getItem(key);
                // A saved mark stays only while its file is still there.
                if (cacheItem.isSaved() && !(keepCache && new File(cache.getFilePath(key)).exists())) {
                    cache.setSaved(key, false);
                    updated = true;
                }
                CacheState state = cacheItem.getState();
                if (requeue && state == CacheState.QUEUED && item.isCacheable()) {
                    // A requeued download does not set updated.
                    cache.download(key, false, false);
                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && !isCurrentItem) {
                    cache.setStatus(key, CacheState.STOPPED);
                    updated = true;
                }
            }
            // Done whether or not the cache holds an entry for this track, and it sets updated on
            // every run while the track plays or is paused, so the list is then always redrawn.
            if (isCurrentItem && service.isPlaying()) {
                cache.setStatus(key, service.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                updated = true;
            } else if (isCurrentItem && service.isPaused()) {
                cache.setStatus(key, CacheState.PAUSED);
                updated = true;
            }
        }
        return updated;
    }

    @Override
    protected final void onPostExecute(Boolean updated) {
        BaseAdapter listAdapter = (BaseAdapter) board.getListAdapter();
        if (updated && listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }
}
