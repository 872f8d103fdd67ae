/*
 * Serves playlist LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. Failures go out as an ERROR broadcast that carries the
 * status name. CANCEL is acted on in onStartCommand on the main thread, which raises the volatile
 * cancelled flag and cancels the current store or expander while the worker may still be using
 * them. Each status change is kept both in the status field and in a private SharedPreferences
 * file, so the static isLoading, isSaving and isExpanding work from any ContextWrapper.
 */
package net.mivorio.dev220232.app214731;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio21581_PlaylistManager extends IntentService {	  
  /**
   * Last status set; the error and not-loaded broadcasts send its name, and onDestroy reads it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by CANCEL and never cleared in this class, so later LOAD and EXPAND requests handled by
   * this instance take their cancelled branch once past their input checks.
   */
  private volatile boolean cancelled;  
  /**
   * Store of the latest load or save, kept after the call so the main thread can still cancel it.
   */
  private volatile PlaylistStore cache;
  /**
   * Expander of the latest EXPAND; it stays set, so a later LOAD also reports CANCELLED_LOADING if
   * this expander was cancelled.
   */
  private volatile PlaylistExpander expander;  
  
  public Audio21581_PlaylistManager() {
  	super("Audio21581_PlaylistManager");
  }
  
  /**
   * Returns the loaded playlist only when the load neither failed nor was cancelled and is fresh,
   * otherwise null with the reason left in status. Age is the time read just before loading minus
   * the store's timestamp: with maxAge 86400000 and a timestamp 90000000 ms earlier, age 90000000
   * exceeds the limit and gives STALE. A maxAge of zero or less skips the check; a timestamp later
   * than the stamp gives a negative age, which is also STALE.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {    
    cache = new PlaylistStore();
    Playlist playlist = null;
    if (cache != null) {      
      try {
	      long stamp = System.currentTimeMillis();
	      cache.load(this, filename);      
	      // A cancelled load leaves the status unchanged and returns null; a failed one is
	      // ERROR_LOADING.
	      if (! (cache.isCancelled() || cache.hasFailed())) {	      	
		      long age = stamp - cache.timestamp;		      
		      if (maxAgeMilliSecs > 0L && (age<0L || age>maxAgeMilliSecs)) {      	
		      	setStatus(PlaylistStatus.STALE);
		      } else {		      	
		      	playlist = cache.getPlaylist(this);	      	
		      	setStatus(PlaylistStatus.FRESH);		      	
		      }		    
		  	} else if (cache.hasFailed()) {
		  		setStatus(PlaylistStatus.ERROR_LOADING);
		  	}
		  	
      } catch (FileNotFoundException e) {    
      	// Caught ahead of its parent IOException so a missing file reports NOT_FOUND, not
      	// ERROR_LOADING.
      	setStatus(PlaylistStatus.NOT_FOUND);    	
    	} catch (IOException e) {    		
  			e.printStackTrace();
  			setStatus(PlaylistStatus.ERROR_LOADING);  			
    	}
    }    
    return playlist;
  }
  
  /**
   * Filename and playlistID are added only when not null, so receivers must treat both extras as
   * optional.
   */
  private void broadcastError(String filename, String playlistID) {
  	Intent intent = new Intent();
  	intent.setAction("net.mivorio.dev220232.app214731.Audio21581.PlaylistManager.broadcast.ERROR");
  	intent.addCategory(Intent.CATEGORY_DEFAULT);
  	intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.STATUS", status.name());
  	if (filename != null) intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", filename);
  	if (playlistID != null) intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST_ID", playlistID);
  	sendBroadcast(intent);
  }
  
  /**
   * A null playlist or a null or empty filename fails before any store is made; otherwise the
   * result is PLAYLIST_SAVED, or ERROR_SAVING with an ERROR broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
  	if (playlist==null || filename==null || "".equals(filename)) {
  		setStatus(PlaylistStatus.ERROR_SAVING);
  		broadcastError(filename, null);
  		return;
  	}
  	// Set here too because a save after EXPAND arrives with status EXPANDED; while SAVING holds,
  	// onDestroy does not cancel the store.
  	setStatus(PlaylistStatus.SAVING);
  	cache = new PlaylistStore(playlist);
  	if (cache != null) {
	  	try {
				cache.save(this, filename);
				// A save that was cancelled, or failed without throwing, is not reported as saved.
				if (cache.isCancelled() || cache.hasFailed())
					throw new IOException("Playlist not saved to " + filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("net.mivorio.dev220232.app214731.Audio21581.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);	    		
	    	intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", filename);
	    	sendBroadcast(intent);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
  	}
  	
  }
  
  /**
   * Updates the field, then writes the name under STATUS with commit, which writes synchronously,
   * so the stored value is current when this returns.
   */
  private void setStatus(PlaylistStatus status) {  	
  	this.status = status;
  	SharedPreferences prefs = getSharedPreferences("net.mivorio.dev220232.app214731.Audio21581.PlaylistManager", MODE_PRIVATE);  	
  	if (prefs!=null) {
	  	SharedPreferences.Editor editor = prefs.edit();
	  	if (editor != null) {
	  		editor.putString("STATUS", status.name());
	  		editor.commit();	  		
	  	}
  	}
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper) {
  	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING; 
  }
  
  /**
   * EXPANDING counts here and in isSaving, so both report true during an expansion.
   */
  static boolean isLoading(ContextWrapper contextWrapper) {
  	PlaylistStatus status = getStatus(contextWrapper);
  	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
  }
  
  static boolean isSaving(ContextWrapper contextWrapper) {
  	PlaylistStatus status = getStatus(contextWrapper);
  	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;  	  	
  }
  
  /**
   * Returns UNKNOWN when nothing was stored; Enum.valueOf throws IllegalArgumentException for a
   * stored name that is not a constant.
   */
  private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
  	PlaylistStatus status = PlaylistStatus.UNKNOWN;
  	SharedPreferences prefs = contextWrapper.getSharedPreferences("net.mivorio.dev220232.app214731.Audio21581.PlaylistManager", MODE_PRIVATE);
  	if (prefs!=null && prefs.contains("STATUS")) {
  		String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
  		status = PlaylistStatus.valueOf(statusName);
  	}
  	return status;
  }
  
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A running or pending store is cancelled by setting its state, except while saving, so a
		// save in progress is not cut off here.
		if (status != PlaylistStatus.SAVING && cache!=null && (cache.isRunning() || cache.isPending())) {  
     	cache.state = TaskState.CANCELLED; 
    }
		if (expander!=null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	} 
	
	/**
	 * Runs on the worker thread and dispatches on the action; a null intent or an unknown action
	 * does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
	  if (intent != null) {
	  	
	  	final String action = intent.getAction();
	    if ("net.mivorio.dev220232.app214731.Audio21581.PlaylistManager.action.LOAD".equals(action)) {
	    	
	    	// Stored before the filename is checked, so a request without one goes from LOADING to
	    	// ERROR_LOADING.
	    	setStatus(PlaylistStatus.LOADING);
	    	String filename = intent.getStringExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME");	    	
	      // Without the extra the limit is 86400000 ms, which is 24 hours.
	      long maxAge = intent.getLongExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);	      
	  		if (filename==null || "".equals(filename)) {
	  			setStatus(PlaylistStatus.ERROR_LOADING);
	  			broadcastError(filename, null);
	  			return;
	  		}
	      Playlist playlist = loadPlaylist(filename, maxAge);
	      // Cancellation wins over any result: a cancelled load returns null with status still
	      // LOADING, and this branch turns it into CANCELLED_LOADING.
	      if (cancelled || (cache!=null && cache.isCancelled()) || (expander!=null && expander.isCancelled())) {
		      setStatus(PlaylistStatus.CANCELLED_LOADING);
		      broadcastError(filename, null);
	      
	      } else if (playlist != null) {
	      	if (playlist != null) {
		      	Intent intentBroadcast = new Intent();
	    	    intentBroadcast.setAction("net.mivorio.dev220232.app214731.Audio21581.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);	    		
	    	    intentBroadcast.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST", playlist);
	    	    intentBroadcast.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", filename);
	    	    sendBroadcast(intentBroadcast);
	      	}
	      
	      } else {
	      	Intent intentBroadcast = new Intent();
    	    intentBroadcast.setAction("net.mivorio.dev220232.app214731.Audio21581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    	    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);    			    	    
    	    // STATUS tells receivers why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
    	    intentBroadcast.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.STATUS", status.name());
    	    intentBroadcast.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", filename);
    	    sendBroadcast(intentBroadcast);
	      }
	      
			} else if ("net.mivorio.dev220232.app214731.Audio21581.PlaylistManager.action.EXPAND".equals(action)) {	        	  			
				// Stored first, so isLoading and isSaving report true for the whole expansion.
				setStatus(PlaylistStatus.EXPANDING);	      
	      Playlist playlist = null;
	      String playlistID = null;
	      // The preset supplies the id, name, modes and owner; without it the error carries
	      // neither a filename nor an id.
	      Playlist presetPlaylist = intent.getParcelableExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST"); 
	      if (presetPlaylist == null) {
	      	setStatus(PlaylistStatus.ERROR_EXPANDING);	      	
	      	broadcastError(null, null);
	      	return;
	      	
	      } else {
	      	playlistID = presetPlaylist.getId();
	      }
	      // A missing id is 0, which makes getStringArray throw Resources.NotFoundException below.
	      int fileNamesResID = intent.getIntExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILES_RES_ID", 0);
	      int trackNamesResID = intent.getIntExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.TITLES_RES_ID", 0);
	      int trackDescriptionsResID = intent.getIntExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	      int trackTypesResID = intent.getIntExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	      String filename = intent.getStringExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME");	    	
	      boolean saveAfterExpanding = false;
	      // A null filename passes this check; a requested save then fails in savePlaylist with
	      // ERROR_SAVING after the expansion has been broadcast.
	      if (!"".equals(filename)) {
	      	saveAfterExpanding = intent.getBooleanExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	      }	      	      
	      if (cancelled) {
	      	setStatus(PlaylistStatus.CANCELLED_EXPANDING);	
	      	broadcastError(null, presetPlaylist.getId());
	      	return;
	      
	      } else if (presetPlaylist!=null) {
		      Resources res = getResources();
					if (res != null) {
						// Replaces any earlier expander, so cancel requests from now on reach this
						// one.
						expander = new PlaylistExpander(presetPlaylist.getId(), presetPlaylist.getName());
						if (expander != null) {
							try {
								String[] fileNames = res.getStringArray(fileNamesResID);   		    	  	
					  	  String[] trackNames = res.getStringArray(trackNamesResID);
					  	  String[] trackDescriptions = res.getStringArray(trackDescriptionsResID);
					  	  String[] trackTypes = res.getStringArray(trackTypesResID);  	  	  	
					  	  // Expand mode, shuffle, repeat mode and owner come from the preset.
					  	  // Only the tracks come from the resource arrays.
					  	  playlist = expander.setExpandMode(presetPlaylist.getExpandMode()).
					  	    setShuffleMode(presetPlaylist.getShuffleMode()).setRepeatMode(presetPlaylist.getRepeatMode()).setOwner(presetPlaylist.getOwner()).
					    	  setTracks(fileNames, trackNames, trackDescriptions, trackTypes).build();
							} catch (Resources.NotFoundException e) {
								// An array id that was not given is 0, which names no array: the expansion fails.
								playlist = null;
							}
						}
				  }
			  }
	      // A cancel during build gives CANCELLED_EXPANDING even when build returned a playlist.
	      if (expander!=null && expander.isCancelled()) {
		      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		      broadcastError(null, playlistID);
		      
	      } else if (playlist == null) {		      
		      setStatus(PlaylistStatus.ERROR_EXPANDING);
		      broadcastError(null, playlistID);
		      
	      } else {	      	
	      	// The expansion is broadcast before the optional save, so receivers get the playlist
	      	// even if the save then fails.
	      	setStatus(PlaylistStatus.EXPANDED);	      		      		      	
	      	if (playlist != null) {
		      	final Intent intentReply = new Intent();
	    	    intentReply.setAction("net.mivorio.dev220232.app214731.Audio21581.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	    intentReply.addCategory(Intent.CATEGORY_DEFAULT);	    		
	    	    intentReply.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST", playlist);
	    	    intentReply.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
	    	    sendBroadcast(intentReply);
	      	}
	      	if (saveAfterExpanding) {
	    	  	savePlaylist(playlist, filename);
	      	}		      
	      }
	      
	    } else if ("net.mivorio.dev220232.app214731.Audio21581.PlaylistManager.action.SAVE".equals(action)) {
	    	
	    	// savePlaylist checks these extras and sets SAVING again.
	    	setStatus(PlaylistStatus.SAVING);
	    	final Playlist playlist = intent.getParcelableExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST");
	    	final String filename = intent.getStringExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME");	    	
	      savePlaylist(playlist, filename);
	      
	    } else if ("net.mivorio.dev220232.app214731.Audio21581.PlaylistManager.action.CANCEL".equals(action)) {
	      //done at onStartCommand() before this point
	    }
	  }
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches
	 * work already running on the worker thread. It raises the flag, cancels the store and
	 * expander, and asks the service to stop, which leads to onDestroy; the CANCEL intent is still
	 * queued, and its branch in onHandleIntent does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null && "net.mivorio.dev220232.app214731.Audio21581.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			// Unlike onDestroy, this cancels the store even during a save.
			if (cache != null) {
				cache.state = TaskState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
	    stopSelf();
	  }
	  return super.onStartCommand(intent, flags, startId);
	}
}
