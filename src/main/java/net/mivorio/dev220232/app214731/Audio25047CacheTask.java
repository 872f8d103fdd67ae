/*
 * A background pass that reconciles each playlist entry's cache record with the cache settings and
 * with what the playback service is doing now, then refreshes the list when anything changed.
 * doInBackground reads the activity's playlist, cache service and audio service. It clears saved
 * flags that no longer hold and stops entries still marked playing or streaming that are not the
 * current item. When auto-cache is on, it starts downloads for queued remote entries. It marks the
 * current item as playing, streaming or paused. onPostExecute then calls notifyDataSetChanged on
 * the UI thread, but only for a true result on a task that was not cancelled.
 */
package net.mivorio.dev220232.app214731;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Audio25047CacheTask extends AsyncTask {

    /**
     * Must be set before execute; it is read from the worker thread.
     */
    Audio25047 activity;


    @Override
    protected final void onCancelled() {
    }


    @Override
    protected final Object doInBackground(Object[] objects) {
        // Becomes true when any cache record's saved flag or status is changed; starting a
        // download alone leaves it false.
        boolean updated = false;
        // Without a playlist or a cache service, nothing is checked and false is returned.
        if (activity.playlist != null && activity.audioCacheService != null) {
            boolean keepCache = PlaybackFlags.isCachingEnabled();
            boolean requeue = PlaybackFlags.isAutoCacheEnabled();
            if (activity.audioService != null) {
                boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem item = null;
                // match is only used together with samePlaylist, so when the service plays another
                // playlist no entry is treated as current.
                if (samePlaylist) {
                    item = activity.audioService.getCurrentItem();
                } else {
                    item = AudioItem.empty();
                }
                int itemCount = activity.playlist.size();
                // isCancelled is checked before each item, so a cancel stops the pass between
                // items.
                for (int i = 0; i < itemCount && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String audioItemId = audioItem.getUri();
                        boolean match = AudioItem.isSame(audioItem, item);
                        if (activity.audioCacheService.contains(audioItemId)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(audioItemId);
                            // A cached flag is kept only when caching is enabled and isTrackCached
                            // returns true for the item.
                            if (cacheItem.isSaved() && !(keepCache && Audio25047.isTrackCached(activity, audioItemId))) {
                                activity.audioCacheService.setSaved(audioItemId, false);
                                updated = true;
                            }
                            CacheState cacheStatus = cacheItem.getState();
                            // With auto-cache off, or with a state other than QUEUED, only stale
                            // PLAYING or STREAMING states are reset. With auto-cache on and the
                            // state QUEUED, a cacheable, non-local item is handed to download. For
                            // example, requeue true, QUEUED and remote starts a download, while
                            // requeue false, PLAYING and not current becomes STOPPED.
                            if (!requeue || cacheStatus != CacheState.QUEUED) {
                                // The current item (samePlaylist && match) keeps its state here;
                                // the block below sets it.
                                if ((cacheStatus == CacheState.PLAYING || cacheStatus == CacheState.STREAMING) && !(samePlaylist && match)) {
                                    activity.audioCacheService.setStatus(audioItemId, CacheState.STOPPED);
                                    updated = true;
                                }
                            } else if (audioItem.isCacheable() && (!audioItem.getSource().isLocal())) {
                                activity.audioCacheService.download(audioItem.getUri(), false, false);
                            }
                        }
                        // Runs whether or not the cache has a record for the item. A playing
                        // service gives STREAMING or PLAYING, a paused service gives PAUSED, and
                        // any other service state leaves the status unchanged.
                        if (samePlaylist && match) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(audioItemId, CacheState.STREAMING);
                                    updated = true;
                                } else {
                                    activity.audioCacheService.setStatus(audioItemId, CacheState.PLAYING);
                                    updated = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(audioItemId, CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                // Without a playback service, only saved flags are checked; no status is changed.
                int itemCount = activity.playlist.size();
                for (int i = 0; i < itemCount && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String audioItemId = audioItem.getUri();
                        if (activity.audioCacheService.contains(audioItemId)) {
                            boolean cachedFlag = activity.audioCacheService.getItem(audioItemId).isSaved();
                            if (cachedFlag) {
                                boolean keep = keepCache && Audio25047.isTrackCached(activity, audioItemId);
                                if (!keep) {
                                    activity.audioCacheService.setSaved(audioItemId, false);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Boxed to Boolean and handed to onPostExecute on the UI thread.
        return updated;
    }


    @Override
    protected final void onPostExecute(Object result) {
        Boolean updated = (Boolean) result;
        // A task cancelled after finishing its work still skips the refresh.
        if (!isCancelled()) {
            if (updated) {
                // The list adapter must be a BaseAdapter, or this cast throws ClassCastException.
                BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
