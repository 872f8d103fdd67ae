/*
 * Runs through every playlist item on an AsyncTask background thread, updates each cache entry
 * through activity.cacheService, and reports whether any of them changed. With an audio service
 * bound, it can also re-queue downloads and set STOPPED, STREAMING, PLAYING or PAUSED statuses.
 * Without one, it only clears saved flags. A true result makes onPostExecute refresh the list
 * adapter on the UI thread.
 */
package net.mivorio.dev220232.app214731;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Brings the cache entries of the playlist in line with the current playback state.
final class CacheSyncWorker extends AsyncTask {
    /**
     * Never assigned here. A null value makes doInBackground throw NullPointerException on its
     * first read.
     */
    Audio21581 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean updated = false;
        // If either the playlist or the cache service is missing, nothing changes and the result
        // is false.
        if (this.activity.playlist != null && this.activity.cacheService != null) {
            boolean keepCache = PlaybackFlags.isCachingEnabled();
            boolean requeue = PlaybackFlags.isAutoCacheEnabled();
            if (this.activity.audioService != null) {
                boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                // Outside the service's own playlist, currentItem is AudioItem.empty() rather than
                // the service's current item.
                AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = this.activity.playlist.size();
                for (int i = 0; i < size; i++) {
                    // The per-item cancellation check stops the loop early and keeps any changes
                    // already made.
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        String key = item.getUri();
                        boolean isCurrentItem = AudioItem.isSame(item, currentItem);
                        // A URI without a cache entry skips this block but may still get a status
                        // further down if it is the current item.
                        if (this.activity.cacheService.contains(key)) {
                            CacheItem cacheItem = this.activity.cacheService.getItem(key);
                            if (cacheItem.isSaved()) {
                                // A saved entry loses its saved flag unless keepCache is on
                                // and the item is still in use.
                                if (!(keepCache && this.activity.isCached(key))) {
                                    this.activity.cacheService.setSaved(key, false);
                                    updated = true;
                                }
                            }
                            CacheState state = cacheItem.getState();
                            // With requeue on, a QUEUED, cacheable, non-local item is handed to
                            // download again, without marking updated.
                            if (requeue && state == CacheState.QUEUED) {
                                if (item.isCacheable() && !item.getSource().isLocal()) {
                                    this.activity.cacheService.download(item.getUri(), false, false);
                                }
                            } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                // For example, a STREAMING entry in a playlist the service is not
                                // using is always set to STOPPED, since isCurrentPlaylist is
                                // false.
                                if (!isCurrentPlaylist || !isCurrentItem) {
                                    this.activity.cacheService.setStatus(key, CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }
                        // Only the service's current item gets a live status: STREAMING while it
                        // plays a stream, PLAYING while it plays otherwise, and PAUSED when it is
                        // paused. In any other service state nothing is written.
                        if (isCurrentPlaylist && isCurrentItem) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.cacheService.setStatus(key, CacheState.STREAMING);
                                    updated = true;
                                } else {
                                    this.activity.cacheService.setStatus(key, CacheState.PLAYING);
                                    updated = true;
                                }
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.cacheService.setStatus(key, CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                // No audio service is bound here, so only the saved-flag rule runs and status and
                // download handling are skipped.
                int size = this.activity.playlist.size();
                for (int i = 0; i < size; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = this.activity.playlist.getItem(i);

                    if (item != null) {
                        String key = item.getUri();
                        if (this.activity.cacheService.contains(key)) {
                            CacheItem cacheItem = this.activity.cacheService.getItem(key);
                            if (cacheItem.isSaved()) {
                                if (!(keepCache && this.activity.isCached(key))) {
                                    this.activity.cacheService.setSaved(key, false);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Autoboxed to Boolean for onPostExecute.
        return updated;
    }

    /**
     * A cancelled AsyncTask calls this in place of onPostExecute, and leaving it empty means no
     * list refresh after a cancel.
     */
    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object o) {
        Boolean updated = (Boolean) o;
        // The refresh happens only if the run was not cancelled and at least one entry changed.
        if (!isCancelled() && updated.booleanValue()) {
            BaseAdapter listAdapter = (BaseAdapter) this.activity.getListAdapter();
            // No adapter yet means nothing to notify.
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }
}
