package net.mivorio.dev220232.app214731;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Brings the cache entries of Audio25057's playlist in line with the files still there and with
 * playback. Its activity field must be set before execute.
 */
final class Audio25057CacheTask extends AsyncTask<Object, Void, Boolean> {
    Audio25057 activity;

    /** True when a saved mark or a state changed, so the list is redrawn. */
    @Override
    protected final Boolean doInBackground(Object... params) {
        boolean updated = false;
        if (activity.playlist == null || activity.audioCacheService == null) {
            return updated;
        }
        boolean keepCache = PlaybackFlags.isCachingEnabled();
        boolean requeue = PlaybackFlags.isAutoCacheEnabled();
        AudioService service = activity.audioService;
        boolean isCurrentPlaylist = service != null && activity.playlist.isSamePlaylist(service.getPlaylist());
        AudioItem currentItem = isCurrentPlaylist ? service.getCurrentItem() : AudioItem.empty();
        for (int i = 0; i < activity.playlist.size() && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            String key = item.getUri();
            boolean isCurrentItem = AudioItem.isSame(item, currentItem);
            if (activity.audioCacheService.contains(key)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                // A saved mark stays only while its file is still there.
                if (cacheItem.isSaved() && !(keepCache && Audio25057.isCached(activity, key))) {
                    activity.audioCacheService.setSaved(key, false);
                    updated = true;
                }
                CacheState state = cacheItem.getState();
                if (requeue && state == CacheState.QUEUED && item.isCacheable()) {
                    activity.audioCacheService.download(key, false, false);
                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && !isCurrentItem) {
                    activity.audioCacheService.setStatus(key, CacheState.STOPPED);
                    updated = true;
                }
            }
            if (isCurrentItem && service.isPlaying()) {
                activity.audioCacheService.setStatus(key, service.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                updated = true;
            } else if (isCurrentItem && service.isPaused()) {
                activity.audioCacheService.setStatus(key, CacheState.PAUSED);
                updated = true;
            }
        }
        return updated;
    }

    @Override
    protected final void onPostExecute(Boolean updated) {
        BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
        if (updated && listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }
}
