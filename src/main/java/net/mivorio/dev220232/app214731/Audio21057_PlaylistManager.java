/*
 * Carries out playlist requests on one background queue: each started intent loads a playlist from
 * a file, expands a playlist from string-array resources, saves a playlist to a file, or cancels.
 * Loading and saving work through a PlaylistStore kept in cache, and expanding through a
 * PlaylistExpander kept in expander; each result goes out as a broadcast. setStatus writes every
 * step to the status field and to a private preferences file, and the static query methods read
 * that file so other components can see the service's state. Cancel is intercepted in
 * onStartCommand on the main thread, so it reaches the running task rather than queuing behind it.
 */
package net.mivorio.dev220232.app214731;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio21057_PlaylistManager extends IntentService {

    /**
     * Current progress state. It is set through setStatus on the worker thread and read by
     * onDestroy on the main thread, hence volatile. broadcastError and the not-loaded broadcast
     * include its name, so it has to be updated before they run.
     */
    private volatile PlaylistStatus     status = PlaylistStatus.UNKNOWN;
    /**
     * Raised by a CANCEL request in onStartCommand and tested by the worker. No code here lowers
     * it, so each later LOAD or EXPAND on this instance finishes as cancelled.
     */
    private volatile boolean            cancelled;
    /**
     * Store of the load or save under way, replaced by each new one. onStartCommand and onDestroy
     * set it to CANCELLED from the main thread.
     */
    private volatile PlaylistStore      cache;
    /**
     * Expander from the most recent EXPAND. It remains after that request, and LOAD checks its
     * cancelled flag too.
     */
    private volatile PlaylistExpander   expander;


//------------------------------------------------------------------------------


    public Audio21057_PlaylistManager() {

        super("Audio21057_PlaylistManager");
    }

//------------------------------------------------------------------------------


    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        // Remains null unless the file loads, is not cancelled, did not fail and is young enough.
        Playlist        thePlaylist = null;

        // Placing the store in the field before the load lets a cancel that arrives during
        // cache.load mark it.
        cache = new PlaylistStore();

        if (cache != null) {

            try {

                // Taking the time before the load means age counts from the request's start, not
                // including how long the read takes.
                long    nowMillis       = System.currentTimeMillis();

                cache.load(this, filename);

                if ( ! cache.isCancelled()) {

                    if ( ! cache.hasFailed()) {

                        long    difference  = nowMillis - cache.timestamp;

                        // A limit of zero or below accepts any age. Example: now 20,000 and
                        // timestamp 12,000 give 8,000, which is fresh under a limit of 8,000 and
                        // stale under 7,999. A timestamp ahead of now makes the difference
                        // negative, which is stale while a limit is set.
                        if (maxAgeMillis <= 0  ||  (difference >= 0  &&  difference <= maxAgeMillis)) {

                            // The playlist is pulled from the store only when fresh, so a stale
                            // file returns null although it loaded.
                            thePlaylist = cache.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        } else {

                            // playlist is stale

                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {

                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {

                // A missing file has its own status, letting receivers separate an absent playlist
                // from an unreadable one. It is caught ahead of the wider IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {

                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Returns null when the load is cancelled, failed, stale, not found or hit an IOException.
        // After a cancel, status is not changed here and stays LOADING; after hasFailed it is
        // ERROR_LOADING.
        return thePlaylist;
    }

//------------------------------------------------------------------------------


    private void broadcastError(String filename, String playlistId) {

        Intent          intent = new Intent();

        // One error broadcast serves load, expand and save, and the STATUS extra tells receivers
        // which case failed.
        intent.setAction("net.mivorio.dev220232.app214731.Audio21057.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // The status name is captured when the broadcast is built, so each caller sets the failure
        // status beforehand; otherwise the previous state would be sent.
        intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.STATUS", status.name());

        // Null values are omitted instead of sent. Load and save errors supply a filename only,
        // and expand errors a playlist id only.
        if (filename != null) {

            intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {

            intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(intent);
    }

//------------------------------------------------------------------------------


    private void savePlaylist(Playlist thePlaylist, String filename) {

        // Assumed failed until the success broadcast has gone out. A rejected argument, a thrown
        // IOException, or a cancelled or failed store all fall into the error branch below.
        boolean     error = true;

        // A null playlist, or a null or empty filename, skips the write, and status moves straight
        // to ERROR_SAVING.
        if (thePlaylist != null  &&  filename != null  &&  !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Kept in the field so a CANCEL in onStartCommand can mark this save; onDestroy does
            // not touch it while status is SAVING.
            cache = new PlaylistStore(thePlaylist);

            if (cache != null) {

                try {

                    cache.save(this, filename);
                    // A save that was cancelled, or failed without throwing, is not reported as saved.
                    if (cache.isCancelled() || cache.hasFailed())
                        throw new IOException("Playlist not saved to " + filename);

                    setStatus(PlaylistStatus.SAVED);

                    // saved playlist, send the broadcast

                    Intent      intent = new Intent();

                    intent.setAction("net.mivorio.dev220232.app214731.Audio21057.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", filename);
        
                    sendBroadcast(intent);
                    error = false;
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }

        if (error) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            // filename can be null when the guard rejected it, in which case the error has no
            // FILENAME extra.
            broadcastError(filename, null);
        }
    }

//------------------------------------------------------------------------------


    private void setStatus(PlaylistStatus newStatus) {

        // record status
        status = newStatus;

        // update SharedPreferences
        
        SharedPreferences   prefs   = getSharedPreferences("net.mivorio.dev220232.app214731.Audio21057.PlaylistManager", MODE_PRIVATE);

        // Every status also goes to the preferences file named after this service. The static
        // queries can then read it without the live instance, and the value outlasts the service.
        if (prefs != null) {

            SharedPreferences.Editor    ed  = prefs.edit();

            if (ed != null) {

                ed.putString("STATUS", newStatus.name());
                // commit writes synchronously on the worker thread, so a status query made after a
                // broadcast sees the status set before it.
                ed.commit();
            }
        }
    }

//------------------------------------------------------------------------------
// package-scoped methods


    static boolean isExpanding(ContextWrapper context) {

        // These queries consult the stored status, not the field, so any component with a context
        // may call them. The result is the last status written, possibly by a service run that has
        // finished.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

//------------------------------------------------------------------------------


    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus      lastStatus = readStatus(context);

        return lastStatus == PlaylistStatus.LOADING  ||  lastStatus == PlaylistStatus.EXPANDING;
    }

//------------------------------------------------------------------------------


    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus      lastStatus = readStatus(context);

        return lastStatus == PlaylistStatus.SAVING  ||  lastStatus == PlaylistStatus.EXPANDING;
    }

//------------------------------------------------------------------------------


    private static PlaylistStatus readStatus(ContextWrapper context) {

        // UNKNOWN is returned until the preferences file holds a STATUS entry, as before any
        // intent has been handled.
        PlaylistStatus      lastStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences   prefs   = context.getSharedPreferences("net.mivorio.dev220232.app214731.Audio21057.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {

            if (prefs.contains("STATUS")) {

                // valueOf requires the exact name of a PlaylistStatus constant, which values
                // written by setStatus through name() satisfy.
                lastStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",
                                                                    PlaylistStatus.UNKNOWN.name()));
            }
        }
        return lastStatus;
    }

//------------------------------------------------------------------------------


    @Override
    public void onCreate() {

        super.onCreate();
    }

//------------------------------------------------------------------------------


    @Override
    public void onDestroy() {

        // On teardown a pending or running store is cancelled, except while status is SAVING, so a
        // file write already under way is allowed to finish.
        if (status != PlaylistStatus.SAVING  &&  cache != null  &&  (cache.isPending()  ||  cache.isRunning())) {

            // cancel any loading (but not saving)

            cache.state = TaskState.CANCELLED;
        }

        // cancel any expanding

        if (expander != null  &&  (expander.isPending()  ||  expander.isRunning())) {

            // A pending or running expansion is cancelled regardless of status.
            expander.cancel();
        }
        super.onDestroy();
    }

//------------------------------------------------------------------------------


    @Override
    protected void onHandleIntent(Intent intent) {

        // Executes on the IntentService worker thread, one intent at a time in the order received.
        // A null intent is ignored.
        if (intent != null) {

            final String        action = intent.getAction();

            if ("net.mivorio.dev220232.app214731.Audio21057.PlaylistManager.action.LOAD".equals(action)) {

                // load

                setStatus(PlaylistStatus.LOADING);
                
                Playlist            thePlaylist;
                String              filename = intent.getStringExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME");
                // Defaults to 86,400,000 ms, which is 24 hours, when the extra is missing. A value
                // of zero or less disables the age check in loadPlaylist.
                long                maxAge = intent.getLongExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A null or empty filename fails before a store is ever created.
                if (filename == null  ||  "".equals(filename)) {

                    // invalid file name
                    
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    thePlaylist = loadPlaylist(filename, maxAge);

                    // Cancellation overrides the outcome, so a playlist that loaded just before a
                    // CANCEL is still reported as CANCELLED_LOADING. The expander test also
                    // catches a cancelled expansion remaining from an earlier EXPAND on this
                    // instance.
                    if (cancelled  ||  (cache != null  &&  cache.isCancelled())  ||  (expander != null  &&  expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {

                        Intent      broadcast = new Intent();

                        if (thePlaylist != null) {

                            // broadcast playlist

                            if (thePlaylist != null) {

                                broadcast.setAction("net.mivorio.dev220232.app214731.Audio21057.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        
                                broadcast.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST", thePlaylist);
                                broadcast.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", filename);
                                
                                sendBroadcast(broadcast);
                            }
                        } else {

                            // broadcast failed to load

                            broadcast.setAction("net.mivorio.dev220232.app214731.Audio21057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        
                            // At this point status is NOT_FOUND, STALE or ERROR_LOADING, which
                            // tells receivers why no playlist came back.
                            broadcast.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME", filename);
        
                            sendBroadcast(broadcast);
                        }
                    }
                }
            } else if ("net.mivorio.dev220232.app214731.Audio21057.PlaylistManager.action.EXPAND".equals(action)) {

                // expand

                setStatus(PlaylistStatus.EXPANDING);

                String      playlistId;

                // Without a PLAYLIST extra the request fails immediately, and the error broadcast
                // carries neither id nor filename.
                Playlist    sourcePlaylist = intent.getParcelableExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST");

                if (sourcePlaylist == null) {

                    // no playlist specified for expanding

                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // no playlist id or filename

                    broadcastError(null, null);
                } else {

                    // The id is saved first so the error broadcasts below can still identify the
                    // playlist when expansion yields nothing.
                    playlistId = sourcePlaylist.getId();

                    Playlist    resultPlaylist;

                    // Each id refers to a string-array resource, and an absent extra defaults to
                    // 0.
                    int filesResId = intent.getIntExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    boolean     saveAfterExpanding = false;
                    String      filename = intent.getStringExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME");

                    // Saving is considered unless the filename is the empty string. A null
                    // filename still reads the flag, and savePlaylist then refuses it with
                    // ERROR_SAVING.
                    if ( ! "".equals(filename)) {

                        saveAfterExpanding = intent.getBooleanExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // A CANCEL received before this point ends the request before any expander
                    // exists.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // broadcast error with playlist id

                        broadcastError(null, sourcePlaylist.getId());
                        return;
                    } else {
                        
                        // expand

                        if (sourcePlaylist == null) {

                            resultPlaylist = null;
                        } else {

                            Resources       appResources = getResources();

                            if (appResources != null) {

                                // The expander goes into the field before building, so
                                // onStartCommand or onDestroy can cancel it partway.
                                expander = new PlaylistExpander(sourcePlaylist.getId(), sourcePlaylist.getName());

                                if (expander != null) {

                                    try {
                                        // All four arrays are loaded before the build. The first
                                        // unknown id throws, and the build is skipped.
                                        String[]    filesArray = appResources.getStringArray(filesResId);
                                        String[]    titlesArray = appResources.getStringArray(titlesResId);
                                        String[]    descriptionsArray = appResources.getStringArray(descriptionsResId);
                                        String[]    trackTypesArray = appResources.getStringArray(trackTypesResId);

                                        // expand now

                                        resultPlaylist = expander.setExpandMode(sourcePlaylist.getExpandMode())
                                            .setShuffleMode(sourcePlaylist.getShuffleMode())
                                            .setRepeatMode(sourcePlaylist.getRepeatMode())
                                            .setOwner(sourcePlaylist.getOwner())
                                            .setTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                            .build();
                                    } catch (Resources.NotFoundException e) {
                                        // An array id that was not given is 0, which names no array: the expansion fails.
                                        resultPlaylist = null;
                                    }
                                } else {

                                    resultPlaylist = null;
                                }
                            } else {

                                resultPlaylist = null;
                            }
                        }
                    }

                    // A cancelled expander outranks a built result, so a playlist completed just
                    // before a cancel is not broadcast.
                    if (expander != null  &&  expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    } else if (resultPlaylist == null) {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    } else {

                        // EXPANDED is stored first. When saveAfterExpanding is set, status then
                        // goes to SAVING and finishes as SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // playlist expanded successfully
                        // broadcast expanded playlist

                        if (resultPlaylist != null) {

                            Intent      broadcast = new Intent();

                            broadcast.setAction("net.mivorio.dev220232.app214731.Audio21057.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            broadcast.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST", resultPlaylist);
                            broadcast.putExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST_ID", resultPlaylist.getId());
        
                            sendBroadcast(broadcast);
                        }

                        // The save follows the expanded broadcast, so receivers see
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                        if (saveAfterExpanding) {

                            // save playlist after expanding

                            savePlaylist(resultPlaylist, filename);
                        }
                    }
                }
            } else if ("net.mivorio.dev220232.app214731.Audio21057.PlaylistManager.action.SAVE".equals(action)) {

                // save

                setStatus(PlaylistStatus.SAVING);

                // SAVING was stored before the extras are read. Even a request without a playlist
                // therefore passes through SAVING before savePlaylist records ERROR_SAVING.
                Playlist    thePlaylist = intent.getParcelableExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.PLAYLIST");
                String      filename = intent.getStringExtra("net.mivorio.dev220232.app214731.PlaylistManager.extra.FILENAME");

                savePlaylist(thePlaylist, filename);
            } else if ("net.mivorio.dev220232.app214731.Audio21057.PlaylistManager.action.CANCEL".equals(action)) {

                // cancel handled in onStartCommand()
            }
        }
    }

//------------------------------------------------------------------------------


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            final String        action = intent.getAction();

            // CANCEL is handled here on the main thread, since in onHandleIntent it would queue
            // behind the task it needs to stop.
            if ("net.mivorio.dev220232.app214731.Audio21057.PlaylistManager.action.CANCEL".equals(action)) {

                // cancel

                cancelled = true;

                // Marking the store affects a load or a save equally; unlike onDestroy, this also
                // cancels saving.
                if (cache != null) {

                    // cancel any loading or saving

                    cache.state = TaskState.CANCELLED;
                }

                if (expander != null) {

                    // cancel any expanding

                    expander.cancel();
                }
                // stopSelf leads to onDestroy. The flags are set beforehand so the running task
                // observes them.
                stopSelf();
            }
        }
        // The superclass still enqueues the intent, so CANCEL also arrives in onHandleIntent,
        // which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

//------------------------------------------------------------------------------
}
