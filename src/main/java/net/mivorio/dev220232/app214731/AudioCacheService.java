/*
 * Runs an Android service that keeps an in-memory audio cache map and hands file work to three
 * helper services: AudioCacheLoader reads a cache file, AudioCacheSaver writes one, and
 * FileDownloader fetches audio into the cache directory. Each helper is started with an intent.
 * Its result comes back as a broadcast caught by one of three inner receivers registered in
 * onCreate, which update item state or swap the cache and re-announce the outcome as AudioCache
 * broadcasts. One load and one save are tracked at a time through loading/loadPath and
 * saving/savePath. Switching files goes through queueLoad, which first saves the current cache
 * back to pendingSave and starts the new load from the saver receiver once that save ends.
 */
package net.mivorio.dev220232.app214731;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Callers can query item state through the service itself, because each ActiveLoader method is
 * answered by forwarding to cache.
 */
public class AudioCacheService extends Service implements ActiveLoader {
    /**
     * Each receiver is created and registered in onCreate only while its field is null, and is
     * unregistered and nulled in onDestroy.
     */
    private AudioCacheService.FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Current cache map. It starts as a fresh AudioCacheMap, is replaced whole by each accepted
     * LOADED broadcast, and is null after onDestroy. Saving casts it to AudioCacheMap to parcel
     * it, so any replacement must be that type.
     */
    ActiveLoader cache;
    private final Handler handler;
    /**
     * loading and loadPath describe the load in flight. loadPath is the file asked of
     * AudioCacheLoader, and loader results for any other name are ignored. Both are cleared when a
     * result for that file arrives.
     */
    boolean loading;
    String loadPath;
    /**
     * Same role for the save in flight. savePath also blocks a second save of the same file until
     * its result comes back.
     */
    boolean saving;
    String savePath;
    // file the current cache was loaded from; it is saved back before another file is loaded
    String pendingSave;
    /**
     * File to load once the running save of pendingSave ends; empty means no load is waiting.
     */
    String pendingLoad;
    /**
     * Stored by setCallback; this is not the callback the cache map itself is given.
     */
    CacheCallback callback;

    /**
     * Both pending names start empty, so the first queueLoad loads directly without saving
     * anything first.
     */
    public AudioCacheService() {
        this.cache = new AudioCacheMap();
        this.handler = new Handler();
        this.pendingSave = "";
        this.pendingLoad = "";
    }

    /**
     * Starts AudioCacheLoader for fileName unless the name is empty, the cache is gone, or that
     * file is already being loaded. Example: calling loadCache("a.dat") twice before LOADED
     * arrives starts one loader, because the second call matches loadPath. The result is handled
     * by AudioCacheLoaderReceiver.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && this.cache != null && !fileName.equals(this.loadPath)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("net.mivorio.dev220232.app214731.extra.FILENAME", fileName);
            this.loading = true;
            this.loadPath = fileName;
            this.startService(intent);
            // A direct load of the queued file fulfils the queue, so it is cleared to keep the
            // saver receiver from loading the same file again.
            if (fileName.equals(this.pendingLoad)) {
                this.pendingLoad = "";
            }

        }
    }

    /**
     * Sends the whole cache map to AudioCacheSaver, with the same guards as loadCache: empty
     * names, a null cache, and a second save of the file already being saved are all skipped. The
     * outcome arrives in AudioCacheSaverReceiver.
     */
    private void startSave(String fileName) {
        if (fileName != null && fileName.length() > 0 && this.cache != null && !fileName.equals(this.savePath)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The cast requires cache to be an AudioCacheMap, since the map travels as a
            // parcelable extra.
            intent.putExtra("net.mivorio.dev220232.app214731.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
            intent.putExtra("net.mivorio.dev220232.app214731.extra.FILENAME", fileName);
            this.saving = true;
            this.savePath = fileName;
            this.startService(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is made for each bind.
        return new ServiceBinder(this);
    }

    @Override
    public void onCreate() {
        // Points the static cache directory of AudioCacheMap at an audio folder in the app's
        // external files directory, before any download or load is started from this service.
        AudioCacheMap.cacheDirectory = new File(getExternalFilesDir(null), "audio").getPath();
        // A cache equal to AudioCacheMap.EMPTY is replaced by a fresh map, just like a null one.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }

        // The callback is attached whether the cache map is new or kept.
        this.cache.setCallback(new ServiceCacheCallback(this));
        IntentFilter filter;
        if (this.downloaderReceiver == null) {
            // Listens for the four FileDownloader outcomes handled in FileDownloaderReceiver.
            filter = new IntentFilter("net.mivorio.dev220232.app214731.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev220232.app214731.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.mivorio.dev220232.app214731.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev220232.app214731.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new AudioCacheService.FileDownloaderReceiver(this);
            if (this.downloaderReceiver != null) {
                this.registerAppReceiver(this.downloaderReceiver, filter);
            }
        }

        if (this.saverReceiver == null) {
            filter = new IntentFilter("net.mivorio.dev220232.app214731.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.mivorio.dev220232.app214731.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev220232.app214731.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheService.AudioCacheSaverReceiver(this);
            if (this.saverReceiver != null) {
                this.registerAppReceiver(this.saverReceiver, filter);
                // A newly registered save receiver means no save result is awaited, so the save
                // state is reset.
                this.saving = false;
                this.savePath = "";
            }
        }

        if (this.loaderReceiver == null) {
            filter = new IntentFilter("net.mivorio.dev220232.app214731.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.mivorio.dev220232.app214731.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev220232.app214731.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver(this);
            if (this.loaderReceiver != null) {
                this.registerAppReceiver(this.loaderReceiver, filter);
                // Likewise, a newly registered load receiver resets the load state.
                this.loading = false;
                this.loadPath = "";
            }
        }

    }

    /**
     * From API 33 it passes RECEIVER_NOT_EXPORTED, so broadcasts sent by other apps are not
     * delivered. Older versions use the overload without flags.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before cache is nulled below, because their handlers use
        // service.cache without null checks.
        if (this.downloaderReceiver != null) {
            this.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savePath = "";
        }

        if (this.loaderReceiver != null) {
            this.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadPath = "";
        }

        // savePath was just cleared, so this save of the last loaded file is not blocked. The
        // saver receiver is already gone, so its result is not handled here. When nothing was
        // loaded, pendingSave is empty and no save starts.
        this.startSave(this.pendingSave);
        if (this.cache != null) {
            this.cache.setCallback(null);
        }

        // From here on every ActiveLoader method answers with its empty default.
        this.cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // The START action and SET_ITEM need no work here and fall through to the return.
        if (!action.equals("net.mivorio.dev220232.app214731.AudioCache.action.START")) {
            if (action.equals("net.mivorio.dev220232.app214731.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("net.mivorio.dev220232.app214731.extra.FILENAME");
                if (fileName == null || fileName.length() == 0) {
                    // A missing or empty name falls back to the default cache file, for both save
                    // and load.
                    fileName = "net.mivorio.dev220232.app214731_cache.dat";
                }

                this.startSave(fileName);
            } else if (action.equals("net.mivorio.dev220232.app214731.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra("net.mivorio.dev220232.app214731.extra.FILENAME");
                if (fileName == null || fileName.length() == 0) {
                    fileName = "net.mivorio.dev220232.app214731_cache.dat";
                }

                // LOAD_CACHE calls loadCache directly rather than queueLoad, so the current cache
                // is not saved back first.
                this.loadCache(fileName);
            } else if (!action.equals("net.mivorio.dev220232.app214731.AudioCache.action.SET_ITEM")) {
                if (action.equals("net.mivorio.dev220232.app214731.AudioCache.action.DOWNLOAD")) {
                    String uri = intent.getStringExtra("net.mivorio.dev220232.app214731.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra("net.mivorio.dev220232.app214731.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("net.mivorio.dev220232.app214731.extra.AUTOPLAY", false);
                    // The boolean result of download is dropped here, as is that of
                    // deleteCachedFile below.
                    this.download(uri, overwrite, autoplay);
                } else if (action.equals("net.mivorio.dev220232.app214731.AudioCache.action.DELETE")) {
                    String uri = intent.getStringExtra("net.mivorio.dev220232.app214731.extra.FROM_URI");
                    this.deleteCachedFile(uri);
                }
            }
        }

        // If the process is killed, the system does not restart the service with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * This and the following ActiveLoader methods forward to cache. Once onDestroy has nulled it,
     * they return "", false, CacheItem.empty() or CacheState.NONE, or do nothing.
     */
    @Override
    public final String getCachePath() {
        return this.cache != null ? this.cache.getCachePath() : "";
    }

    @Override
    public final boolean contains(String uri) {
        return this.cache != null ? this.cache.contains(uri) : false;
    }

    @Override
    public final CacheItem getItem(String uri) {
        return this.cache != null ? this.cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final String getFileName(String uri) {
        return this.cache != null ? this.cache.getFileName(uri) : "";
    }

    @Override
    public final boolean isSaved(String uri) {
        return this.cache != null ? this.cache.isSaved(uri) : false;
    }

    @Override
    public final void setSaved(String uri, boolean saved) {
        if (this.cache != null) {
            this.cache.setSaved(uri, saved);
        }

    }

    @Override
    public final CacheState getStatus(String uri) {
        return this.cache != null ? this.cache.getStatus(uri) : CacheState.NONE;
    }

    @Override
    public final void setStatus(String uri, CacheState status) {
        if (this.cache != null) {
            this.cache.setStatus(uri, status);
        }

    }

    @Override
    public final void setProgress(String uri, int progressPercent) {
        if (this.cache != null) {
            this.cache.setProgress(uri, progressPercent);
        }

    }

    @Override
    public final void setItemStatusProgress(String uri, int progressPercent, CacheState status) {
        if (this.cache != null) {
            this.cache.setItemStatusProgress(uri, progressPercent, status);
        }

    }

    @Override
    public final String getFilePath(String uri) {
        return this.cache != null ? this.cache.getFilePath(uri) : "";
    }

    @Override
    public final void setPath(String uri, String filePath) {
        if (this.cache != null) {
            this.cache.setPath(uri, filePath);
        }

    }

    @Override
    public final String makePath(String uri) {
        return this.cache != null ? this.cache.makePath(uri) : "";
    }

    /**
     * Kept on the service only. The cache map's own callback is set in onCreate and on each
     * accepted load.
     */
    @Override
    public final void setCallback(CacheCallback callback) {
        this.callback = callback;
    }

    /**
     * Switches to fileName, saving the current cache first. Example: with pendingSave "a.dat",
     * queueLoad("b.dat") sets pendingLoad to "b.dat" and saves "a.dat". When that save ends, the
     * saver receiver calls loadCache("b.dat"), and the LOADED broadcast then sets pendingSave to
     * "b.dat".
     */
    public final void queueLoad(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (this.pendingSave != null && this.pendingSave.length() != 0) {
                if (!fileName.equals(this.pendingSave)) {
                    this.pendingLoad = fileName;
                    this.startSave(this.pendingSave);
                } else {
                    // The requested file is already the loaded one, so any waiting load is dropped
                    // and nothing starts.
                    this.pendingLoad = "";
                }
            } else {
                // No file has been loaded yet, so there is nothing to save back.
                this.loadCache(fileName);
            }
        }

    }

    /**
     * Returns true when the file is already cached or a FileDownloader has been started. Returns
     * false when the cache is gone, the uri is empty, or storage is not writable.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay) {
        if (this.cache != null && uri != null && uri.length() > 0) {
            String filePath;
            Intent intent;
            // Unless overwrite is requested, a saved item whose file still exists is marked READY
            // and reported at once with ALREADY_IN_CACHE. A saved item whose file is gone falls
            // through and is downloaded again.
            if (!overwrite && this.cache.isSaved(uri)) {
                filePath = this.cache.getFilePath(uri);
                if ((new File(filePath)).exists()) {
                    this.cache.setStatus(uri, CacheState.READY);
                    intent = new Intent();
                    intent.setAction("net.mivorio.dev220232.app214731.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("net.mivorio.dev220232.app214731.extra.FROM_URI", uri);
                    intent.putExtra("net.mivorio.dev220232.app214731.extra.TO_PATH", filePath);
                    intent.putExtra("net.mivorio.dev220232.app214731.extra.AUTOPLAY", autoplay);
                    this.sendBroadcast(intent);
                    return true;
                }
            }

            if (PlaybackFlags.isStorageWritable()) {
                this.cache.setStatus(uri, CacheState.QUEUED);
                // The cache directory is created before the path is made, since the downloader
                // writes into it. The mkdirs result is ignored, so an existing directory is fine.
                File f = new File(this.cache.getCachePath());
                f.mkdirs();
                filePath = this.cache.makePath(uri);
                // The new path is stored on the item and then read back for TO_PATH, so the
                // download and later lookups use the same value.
                this.cache.setPath(uri, filePath);
                intent = new Intent(this, FileDownloader.class);
                intent.putExtra("net.mivorio.dev220232.app214731.extra.FROM_URI", uri);
                intent.putExtra("net.mivorio.dev220232.app214731.extra.TO_PATH", this.cache.getFilePath(uri));
                intent.putExtra("net.mivorio.dev220232.app214731.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("net.mivorio.dev220232.app214731.extra.AUTOPLAY", autoplay);
                intent.putExtra("net.mivorio.dev220232.app214731.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("net.mivorio.dev220232.app214731.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                this.startService(intent);
                return true;
            }
        }

        return false;
    }

    /**
     * Asks FileDownloader to cancel only while the item is DOWNLOADING. QUEUED and all other
     * states are left alone.
     */
    public final void cancelDownload(String uri) {
        if (this.cache != null && uri != null && uri.length() > 0) {
            CacheState status = this.cache.getStatus(uri);
            if (status == CacheState.DOWNLOADING) {
                Intent intent = new Intent("net.mivorio.dev220232.app214731.FileDownloader.action.CANCEL");
                intent.putExtra("net.mivorio.dev220232.app214731.extra.FROM_URI", uri);
                this.startService(intent);
            }

        }
    }

    /**
     * Once the guards pass, it returns true for any item marked saved, even when nothing is
     * deleted because its path is empty. It returns false when the item is not saved, the uri is
     * empty, the cache is gone, or storage is not writable.
     */
    public final boolean deleteCachedFile(String uri) {
        if (this.cache != null && uri != null && uri.length() > 0 && PlaybackFlags.isStorageWritable()) {
            if (this.cache.isSaved(uri)) {
                String filePath = this.cache.getFilePath(uri);
                if (filePath != null && filePath.length() > 0) {
                    if ((new File(filePath)).exists()) {
                        // An existing file is handed to DeleteFilesTask together with a
                        // FileDeletedCallback that carries this service, the uri and the path.
                        FileDeletedCallback deleter = new FileDeletedCallback(this, uri, filePath);
                        DeleteFilesTask task = new DeleteFilesTask(deleter);
                        task.execute(new String[]{filePath});
                    } else {
                        // A file that is already missing just clears the saved flag and resets the
                        // item to READY.
                        this.cache.setSaved(uri, false);
                        this.cache.setStatus(uri, CacheState.READY);
                    }
                }

                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * The status is sent as its enum name string.
     */
    final void broadcastStatusChange(String fileName, CacheState status) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev220232.app214731.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev220232.app214731.extra.STATUS", status.name());
        intent.putExtra("net.mivorio.dev220232.app214731.extra.FILE", fileName);
        this.sendBroadcast(intent);
    }

    /**
     * Generic error, with an empty FILE extra and no ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev220232.app214731.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev220232.app214731.extra.FILE", "");
        this.sendBroadcast(intent);
    }

    /**
     * The only error broadcast that fills both ERROR_MESSAGE and FILE.
     */
    final void broadcastErrorMessage(String filePath, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev220232.app214731.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev220232.app214731.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("net.mivorio.dev220232.app214731.extra.FILE", filePath);
        this.sendBroadcast(intent);
    }

    /**
     * The given text goes in the FILE extra. FileDownloaderReceiver passes the downloader's error
     * message here.
     */
    final void broadcastFileError(String error) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev220232.app214731.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev220232.app214731.extra.FILE", error);
        this.sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev220232.app214731.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev220232.app214731.extra.FILENAME", fileName);
        this.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev220232.app214731.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev220232.app214731.extra.FILENAME", fileName);
        this.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled loads and cancelled saves, so listeners can tell them apart only by
     * the file name.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev220232.app214731.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev220232.app214731.extra.FILENAME", fileName);
        this.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String filePath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev220232.app214731.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev220232.app214731.extra.FROM_URI", uri);
        intent.putExtra("net.mivorio.dev220232.app214731.extra.TO_PATH", filePath);
        intent.putExtra("net.mivorio.dev220232.app214731.extra.AUTOPLAY", autoplay);
        this.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev220232.app214731.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev220232.app214731.extra.FROM_URI", uri);
        intent.putExtra("net.mivorio.dev220232.app214731.extra.TO_PATH", filePath);
        this.sendBroadcast(intent);
    }

    final void broadcastDownloading(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev220232.app214731.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev220232.app214731.extra.FROM_URI", uri);
        intent.putExtra("net.mivorio.dev220232.app214731.extra.TO_PATH", filePath);
        this.sendBroadcast(intent);
    }

    /**
     * Turns FileDownloader outcomes into item state changes and AudioCache broadcasts. Each branch
     * ignores uris that are not in the current cache, such as items of a map replaced by a load
     * after the download began.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // DOWNLOADING is tested on its own. For that action the chain below matches nothing,
            // so no intent is handled by two branches.
            if ("net.mivorio.dev220232.app214731.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev220232.app214731.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && this.service.cache.contains(uri)) {
                    String filePath = intent.getStringExtra("net.mivorio.dev220232.app214731.extra.TO_PATH");
                    this.service.cache.setStatus(uri, CacheState.DOWNLOADING);
                    this.service.broadcastDownloading(uri, filePath);
                }
            }

            String uri;
            String filePath;
            boolean autoplay;
            if ("net.mivorio.dev220232.app214731.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                uri = intent.getStringExtra("net.mivorio.dev220232.app214731.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && this.service.cache.contains(uri)) {
                    filePath = intent.getStringExtra("net.mivorio.dev220232.app214731.extra.TO_PATH");
                    // A finished download marks the item saved, which lets a later download call
                    // answer from the cache instead of fetching again.
                    this.service.cache.setSaved(uri, true);
                    this.service.cache.setStatus(uri, CacheState.DOWNLOADED);
                    autoplay = intent.getBooleanExtra("net.mivorio.dev220232.app214731.extra.AUTOPLAY", false);
                    this.service.broadcastDownloaded(uri, filePath, autoplay);
                }
            } else {
                String errorMessage;
                if ("net.mivorio.dev220232.app214731.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    uri = intent.getStringExtra("net.mivorio.dev220232.app214731.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && this.service.cache.contains(uri)) {
                        // A cancel only updates the status; no AudioCache broadcast is sent.
                        this.service.cache.setStatus(uri, CacheState.CANCELLED);
                    }
                } else if ("net.mivorio.dev220232.app214731.FileDownloader.broadcast.ERROR".equals(action)) {
                    uri = intent.getStringExtra("net.mivorio.dev220232.app214731.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && this.service.cache.contains(uri)) {
                        this.service.cache.setStatus(uri, CacheState.ERROR);
                        errorMessage = intent.getStringExtra("net.mivorio.dev220232.app214731.extra.ERROR_MESSAGE");
                        // A non-empty message goes out through broadcastFileError; otherwise the
                        // generic error is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            this.service.broadcastFileError(errorMessage);
                        } else {
                            this.service.broadcastError();
                        }
                    }
                }
            }

        }
    }

    /**
     * Accepts loader results only for the file in loadPath and drops results for any other name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev220232.app214731.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev220232.app214731.extra.FILENAME");
                if (filename != null && filename.equals(this.service.loadPath)) {
                    // The loaded file becomes the one that queueLoad and onDestroy save back.
                    this.service.pendingSave = filename;
                    // The whole cache is replaced by the map carried in the broadcast, and the
                    // previous map is dropped here. Only queueLoad saves it beforehand.
                    this.service.cache = (AudioCacheMap) intent.getParcelableExtra("net.mivorio.dev220232.app214731.extra.AUDIO_CACHE");
                    if (filename.equals(this.service.pendingLoad)) {
                        this.service.pendingLoad = "";
                    }

                    // The new map gets a LoaderCacheCallback bound to this receiver, not the
                    // ServiceCacheCallback set in onCreate.
                    this.service.cache.setCallback(new LoaderCacheCallback(this));
                    this.service.broadcastLoaded(filename);
                    this.service.loading = false;
                    this.service.loadPath = "";
                }
            } else {
                String filename;
                // On cancel or error, pendingSave and the existing cache stay as they were; only
                // the load state is cleared.
                if ("net.mivorio.dev220232.app214731.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    filename = intent.getStringExtra("net.mivorio.dev220232.app214731.extra.FILENAME");
                    if (filename != null && filename.equals(this.service.loadPath)) {
                        this.service.broadcastCancelled(filename);
                        this.service.loading = false;
                        this.service.loadPath = "";
                    }
                } else if ("net.mivorio.dev220232.app214731.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                    filename = intent.getStringExtra("net.mivorio.dev220232.app214731.extra.FILENAME");
                    if (filename != null && filename.equals(this.service.loadPath)) {
                        this.service.broadcastError();
                        this.service.loading = false;
                        this.service.loadPath = "";
                    }
                }
            }

        }
    }

    /**
     * Ends the save for the file in savePath and then starts any queued load, whether the save
     * succeeded, was cancelled, or failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev220232.app214731.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev220232.app214731.extra.FILENAME");
                if (filename != null && filename.equals(this.service.savePath)) {
                    this.service.broadcastSaved(filename);
                    this.service.saving = false;
                    this.service.savePath = "";
                    // Starting the queued load here completes the save-then-load sequence that
                    // queueLoad began.
                    if (this.service.pendingLoad != null && this.service.pendingLoad.length() > 0) {
                        this.service.loadCache(this.service.pendingLoad);
                        this.service.pendingLoad = "";
                    }
                }
            } else {
                String filename;
                if ("net.mivorio.dev220232.app214731.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    filename = intent.getStringExtra("net.mivorio.dev220232.app214731.extra.FILENAME");
                    if (filename != null && filename.equals(this.service.savePath)) {
                        this.service.broadcastCancelled(filename);
                        this.service.saving = false;
                        this.service.savePath = "";
                        if (this.service.pendingLoad != null && this.service.pendingLoad.length() > 0) {
                            this.service.loadCache(this.service.pendingLoad);
                            this.service.pendingLoad = "";
                        }
                    }
                } else if ("net.mivorio.dev220232.app214731.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                    filename = intent.getStringExtra("net.mivorio.dev220232.app214731.extra.FILENAME");
                    if (filename != null && filename.equals(this.service.savePath)) {
                        this.service.broadcastError();
                        this.service.saving = false;
                        this.service.savePath = "";
                        if (this.service.pendingLoad != null && this.service.pendingLoad.length() > 0) {
                            this.service.loadCache(this.service.pendingLoad);
                            this.service.pendingLoad = "";
                        }
                    }
                }
            }

        }
    }
}
