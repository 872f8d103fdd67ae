/*
 * Reconciles cache service entries with the playlist and playback state on a background thread,
 * then refreshes the list adapter on the UI thread if anything changed. The walk unflags saved
 * entries that should not keep that flag, requests queued downloads again and sets stale PLAYING
 * or STREAMING entries to STOPPED. With a playback service bound, it also gives the current item
 * STREAMING, PLAYING or PAUSED. Only unflagging and status changes set the returned flag.
 */
package net.mivorio.dev220232.app214731;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask2
	extends AsyncTask<Object, Object, Object> 
{
    /**
     * Not final and set by no constructor: the caller must assign it before execute, or
     * doInBackground throws NullPointerException.
     */
    Audio25051 activity;
    
    
    @Override
    protected final Object doInBackground(Object... _unused) 
    {
    	boolean updated = false;
        // Without a playlist or cache service no work is done and false is returned, so the
        // adapter is left alone.
        if ((activity.playlist != null) && 
        	(activity.audioCacheService != null))
        {
            // Both flags are read once per run, so a change during the walk applies from the next
            // run.
            final boolean keepCache = PlaybackFlags.isCachingEnabled();
            final boolean requeue = PlaybackFlags.isAutoCacheEnabled();
            final boolean isTrackCurrentList;
            final AudioItem currentItem;
            
            if (activity.audioService != null)
            {
                // Outside the service's playlist currentItem is AudioItem.empty();
                // isTrackCurrentMedia is only used together with isTrackCurrentList, so no entry
                // counts as current then.
                isTrackCurrentList = activity.playlist.isSamePlaylist(
                    activity.audioService.getPlaylist());
                if (isTrackCurrentList)
                    currentItem = activity.audioService.getCurrentItem();
                else
                    currentItem = AudioItem.empty();
                
                final int playlistSize = activity.playlist.size();
            	// isCancelled is checked before each item, so cancelling stops the walk between
            	// items; changes already sent to the cache service stay.
            	for (int i = 0; (i < playlistSize) && !isCancelled(); ++i)
	            {
                    final AudioItem item = activity.playlist.getItem(i);
                    if (item != null)
                    {
	                	final String id = item.getUri();
	                    final boolean isTrackCurrentMedia = 
	                        AudioItem.isSame(item, currentItem);
	                    if (activity.audioCacheService.contains(id))
	                    {
	            			final CacheItem cacheItem = 
	            				activity.audioCacheService.getItem(id);
	            			if (cacheItem.isSaved())
	            			{
	            				// A saved entry keeps its flag only when keepCache is on and
	            				// the track is still in use. Every other saved entry is unflagged,
	            				// and that counts as a change.
	            				if (keepCache && 
	            					Audio25051.isCached(activity, id))
	            				{
	            				}
	            				else // deflag saved status
	            				{
		    	                    activity.audioCacheService.setSaved(id, false);
            				    	updated = true;
	            				}
	            			}
	            			final CacheState currentStatus = cacheItem.getState();	            			
			                // A QUEUED entry is requested again only for cacheable items whose
			                // source is not local. Re-queuing alone does not set updated.
			                if (requeue && (currentStatus == CacheState.QUEUED)) // requeue this media
			                {
	                            if (item.isCacheable() && !item.getSource().isLocal())
    	                            activity.audioCacheService.download(
    	                            	item.getUri(), false, false);
			                }
			                else if (((currentStatus == CacheState.PLAYING) || 
			                		  (currentStatus == CacheState.STREAMING)) && 
			                		 (!isTrackCurrentList || !isTrackCurrentMedia))
			                { // clean up any playing status
			    	            // Example: the service plays track B of this playlist while track
			    	            // A is still PLAYING in the cache; A fails isTrackCurrentMedia, so
			    	            // it becomes STOPPED and updated is true.
			    	            activity.audioCacheService.setStatus(id, CacheState.STOPPED);
        				    	updated = true;
			                }
	                    }
	                    // This runs outside the contains check, so setStatus is called for the
	                    // current item even when contains(id) was false.
	                    if (isTrackCurrentList && isTrackCurrentMedia)
	                    {
	                        // Streaming is asked only while playing; a current item neither
	                        // playing nor paused keeps its cache status and leaves updated
	                        // unchanged.
	                        if (activity.audioService.isPlaying())
	                        {
	                        	if (activity.audioService.isStreaming())
			    	                activity.audioCacheService.setStatus(
			    	                	id, CacheState.STREAMING);
	                        	else
			    	                activity.audioCacheService.setStatus(
			    	                	id, CacheState.PLAYING);
    				    		updated = true;
	                        }
	                        else if (activity.audioService.isPaused())
	                        {
		    	                activity.audioCacheService.setStatus(
		    	                	id, CacheState.PAUSED);
    				    		updated = true;
	                        }
	                    }
                    }
                }
            }
            else // no service
            {
            	// With no playback service no item can be current, so this pass only clears saved
            	// flags; PLAYING or STREAMING entries keep their state until a run with the
            	// service bound.
            	final int playlistSize = activity.playlist.size();
            	for (int i = 0; (i < playlistSize) && !isCancelled(); ++i)
	            {
                    final AudioItem item = activity.playlist.getItem(i);
                    if (item != null)
                    {
	                	final String id = item.getUri();
		                if (activity.audioCacheService.contains(id))
		                {
	            			final CacheItem cacheItem = 
	            				activity.audioCacheService.getItem(id);
	            			if (cacheItem.isSaved())
	            			{
	            				if (keepCache && 
	            					Audio25051.isCached(activity, id))
	            				{
	            				}
	            				else // deflag saved status
	            				{
		    	                    activity.audioCacheService.setSaved(id, false);
            				    	updated = true;
	            				}
	            			}
		                }
	            	}
                }
            }
        }
        
        return updated;
    }

    /**
     * AsyncTask calls this instead of onPostExecute after cancel, so a cancelled run never
     * refreshes the adapter.
     */
    @Override
    protected final void onCancelled() 
    {
        // nothing to do
    }

    @Override
    protected final void onPostExecute(Object _updated)
    {
    	final boolean updated = ((Boolean)_updated).booleanValue();
    	
        if (!isCancelled() && (updated))
        {
            // The cast requires the list adapter to be a BaseAdapter; notifyDataSetChanged makes
            // the list redraw with the new cache states.
            final BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
	        if (adapter != null) 
	            adapter.notifyDataSetChanged();
        }
    }
}
