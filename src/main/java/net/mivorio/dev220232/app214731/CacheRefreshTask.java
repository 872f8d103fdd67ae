/*
 * Brings the cache service's per-item saved flags and states into line with what the bound audio
 * service is doing, on a background thread. doInBackground walks every playlist item that the
 * cache contains. It clears saved flags that no longer hold and stops items marked playing or
 * streaming that are not the service's current item. It then marks the current item as streaming,
 * playing or paused. The result is a Boolean, and onPostExecute refreshes the list adapter only
 * when it is true and the task was not cancelled.
 */
package net.mivorio.dev220232.app214731;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask extends AsyncTask<Object, Integer, Object> {

    /**
     * No constructor sets this field, so the caller must assign it before execute();
     * doInBackground dereferences it without a null check.
     */
    Audio21056 activity;

    @Override
    protected final Object doInBackground(final Object[] params) {
        // Set to true by every setSaved or setStatus call below, and returned so onPostExecute can
        // skip a needless list refresh.
        boolean changed = false;

        // With no playlist or no cache service, nothing is touched and false is returned.
        if(activity.playlist != null && activity.audioCacheService != null) {
            // Both settings are read once, so every item in this pass is judged by the same
            // values.
            final boolean keepCache = PlaybackFlags.isCachingEnabled();
            final boolean requeue = PlaybackFlags.isAutoCacheEnabled();

            if(activity.audioService != null) {
                final boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the playlists differ, oItem is the empty item, and the samePlaylist checks
                // below rule out every status change for the current item.
                final AudioItem oItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                final int pSize = activity.playlist.size();
                for(int i = 0; i < pSize; i++) {
                    // Checked before each item, so a cancel stops the pass partway; changes
                    // already made to the cache stay in place.
                    if(isCancelled()) {
                        break;
                    }

                    final AudioItem item = activity.playlist.getItem(i);
                    if(item != null) {
                        final String key = item.getUri();
                        // Marks the item the service is on now; it is the only item exempt from
                        // being stopped and the only one given a live status.
                        final boolean sameItem = AudioItem.isSame(item, oItem);

                        if(activity.audioCacheService.contains(key)) {
                            final CacheItem cItem = activity.audioCacheService.getItem(key);

                            // The saved flag is cleared unless keepCache is on and the item is still
                            // in use.
                            if(cItem.isSaved() && (!keepCache || !activity.isFileCached(key))) {
                                activity.audioCacheService.setSaved(key, false);
                                changed = true;
                            }

                            final CacheState current = cItem.getState();
                            boolean skip = false;

                            // With requeue on, queued items that are downloadable and not local
                            // start downloading. Queued items are left otherwise untouched this
                            // pass.
                            if(requeue && current == CacheState.QUEUED) {
                                skip = true;
                                if(item.isCacheable() && !item.getSource().isLocal()) {
                                    // Starting the download does not set changed, so it alone
                                    // causes no list refresh.
                                    activity.audioCacheService.download(item.getUri(), false, false);
                                }
                            }

                            // Example: item A is cached as PLAYING but the service has moved to
                            // item B of the same playlist, so sameItem is false for A and A
                            // becomes STOPPED. If the service plays another playlist, every
                            // playing or streaming item is stopped.
                            if(!skip && (current == CacheState.PLAYING || current == CacheState.STREAMING) && (!samePlaylist || !sameItem)) {
                                activity.audioCacheService.setStatus(key, CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // This runs even when the cache did not contain the key, so the current
                        // item's status is set in every case.
                        if(samePlaylist && sameItem) {
                            if(activity.audioService.isPlaying()) {
                                if(activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(key, CacheState.STREAMING);
                                    changed = true;
                                }
                                else {
                                    activity.audioCacheService.setStatus(key, CacheState.PLAYING);
                                    changed = true;
                                }
                            }
                            else if(activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(key, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                // With no audio service bound, only the saved-flag check runs and no statuses
                // change.
                final int pSize = activity.playlist.size();

                for(int i = 0; i < pSize; i++) {
                    if(isCancelled()) {
                        break;
                    }

                    final AudioItem item = activity.playlist.getItem(i);
                    if(item != null) {
                        final String key = item.getUri();

                        if(activity.audioCacheService.contains(key)) {
                            if(activity.audioCacheService.getItem(key).isSaved() && (!keepCache || !activity.isFileCached(key))) {
                                activity.audioCacheService.setSaved(key, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
        }

        // The boolean is autoboxed to the Boolean that onPostExecute unboxes.
        return changed;
    }

    /**
     * A cancelled run refreshes nothing, even if it changed flags before it stopped.
     */
    @Override
    protected final void onCancelled() {
        // nothing to refresh
    }

    @Override
    protected final void onPostExecute(final Object result) {
        // doInBackground returns a boolean on every path, so this cast and the unboxing below
        // always get a non-null Boolean.
        final Boolean changed = (Boolean) result;

        // isCancelled is checked again because cancel may be called after the background work
        // finished.
        if(changed && !isCancelled()) {
            // The adapter may not be set yet, hence the null check.
            final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

}
