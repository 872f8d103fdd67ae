/*
 * Walks every item of activity.playlist on an AsyncTask background thread, adjusts each item's
 * cache entry through activity.audioCacheService, and returns whether any entry changed. With an
 * audio service bound, entries may also be re-queued for download, stopped, or marked playing,
 * streaming or paused. Without one, only the saved flags are cleared. onPostExecute then refreshes
 * the list adapter on the UI thread when something changed.
 */
package net.mivorio.dev220232.app214731;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Brings the cache entries of the playlist in line with the current playback state.
final class CacheSyncTask extends AsyncTask {
    /**
     * Not assigned in this class. It must be non-null before execute, or doInBackground throws
     * NullPointerException on the first field read.
     */
    Audio21580 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean updated = false;
        // With no playlist or no cache service, no item is touched and false is returned.
        if (activity.playlist != null && activity.audioCacheService != null) {
            boolean keepCache = PlaybackFlags.isCachingEnabled();
            boolean requeue = PlaybackFlags.isAutoCacheEnabled();
            if (activity.audioService != null) {
                // currentItem is the service's current item only when both refer to the same
                // playlist. Otherwise it falls back to AudioItem.empty().
                boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = activity.playlist.size();
                for (int i = 0; i < size; i++) {
                    // Cancellation is checked once per item, and a cancelled run returns whatever
                    // updated held at that point.
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String key = item.getUri();
                        boolean isCurrentItem = AudioItem.isSame(item, currentItem);
                        // Items with no cache entry skip this block but can still get a status
                        // below when they are the current item.
                        if (activity.audioCacheService.contains(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(key);
                            if (cacheItem.isSaved()) {
                                // A saved entry loses its saved flag unless keepCache is on
                                // and the item is still in use.
                                if (!(keepCache && activity.isCached(key))) {
                                    activity.audioCacheService.setSaved(key, false);
                                    updated = true;
                                }
                            }
                            CacheState state = cacheItem.getState();
                            // A QUEUED entry is sent to download again only when requeue is on,
                            // the item is cacheable and its source is not local. This path does
                            // not set updated.
                            if (requeue && state == CacheState.QUEUED) {
                                if (item.isCacheable() && !item.getSource().isLocal()) {
                                    activity.audioCacheService.download(item.getUri(), false, false);
                                }
                            } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                // Example: after the service moves from track 2 to track 3, track
                                // 2's PLAYING entry no longer matches currentItem and becomes
                                // STOPPED.
                                if (!isCurrentPlaylist || !isCurrentItem) {
                                    activity.audioCacheService.setStatus(key, CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }
                        // The current item's status follows the service: playing and streaming
                        // gives STREAMING, playing alone gives PLAYING, and paused gives PAUSED.
                        // If the service is neither playing nor paused, the status is left
                        // unchanged.
                        if (isCurrentPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(key, CacheState.STREAMING);
                                    updated = true;
                                } else {
                                    activity.audioCacheService.setStatus(key, CacheState.PLAYING);
                                    updated = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(key, CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                // Without a bound audio service, only the saved-flag rule applies, and statuses
                // and queued downloads are left alone.
                int size = activity.playlist.size();
                for (int i = 0; i < size; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);

                    if (item != null) {
                        String key = item.getUri();
                        if (activity.audioCacheService.contains(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(key);
                            if (cacheItem.isSaved()) {
                                if (!(keepCache && activity.isCached(key))) {
                                    activity.audioCacheService.setSaved(key, false);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        // The boolean is autoboxed to a Boolean, which onPostExecute casts back.
        return updated;
    }

    /**
     * AsyncTask calls this instead of onPostExecute after a cancel, so a cancelled run never
     * refreshes the list.
     */
    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object o) {
        Boolean updated = (Boolean) o;
        // The adapter is notified only for an uncancelled run that changed at least one entry, so
        // the rows redraw with the new cache states.
        if (!isCancelled() && updated.booleanValue()) {
            BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
            // A null adapter is skipped.
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }
}
