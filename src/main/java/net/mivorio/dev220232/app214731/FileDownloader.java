/*
 * Downloads one URL per queued intent into a file or directory, and reports start, progress,
 * completion, cancellation and errors as broadcasts. onHandleIntent runs on the IntentService
 * worker thread, reads the extras, and calls downloadFile. downloadFile resolves the target path,
 * holds a Wi-Fi lock and passes the transfer to HttpDownloader together with a DownloadTask.
 * Cancel requests arrive in onStartCommand on the main thread and skip the queue. They set the
 * volatile cancelled flag and the current task's flag, which the worker checks after downloadFile
 * returns; onDestroy sets the same two flags.
 */
package net.mivorio.dev220232.app214731;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public final static String ACTION_CANCEL = "net.mivorio.dev220232.app214731.FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = "net.mivorio.dev220232.app214731.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "net.mivorio.dev220232.app214731.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "net.mivorio.dev220232.app214731.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_PROGRESS = "net.mivorio.dev220232.app214731.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_ERROR = "net.mivorio.dev220232.app214731.FileDownloader.broadcast.ERROR";
    static final String EXTRA_PROGRESS_BYTES = "net.mivorio.dev220232.app214731.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "net.mivorio.dev220232.app214731.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev220232.app214731.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI = "net.mivorio.dev220232.app214731.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE = "net.mivorio.dev220232.app214731.extra.OVERWRITE";
    public static final String EXTRA_TO_PATH = "net.mivorio.dev220232.app214731.extra.TO_PATH";
    public static final String EXTRA_AUTOPLAY = "net.mivorio.dev220232.app214731.extra.AUTOPLAY";
    public static final String EXTRA_ACCEPT_HEADER = "net.mivorio.dev220232.app214731.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.mivorio.dev220232.app214731.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * The worker thread writes this and the main thread reads it in onStartCommand to match cancel
     * requests, so volatile makes the latest download's URI visible there.
     */
    private volatile String downloadUri;
    /**
     * Set on the main thread by a cancel or by onDestroy, and read on the worker once downloadFile
     * returns.
     */
    private volatile boolean cancelled;

    /**
     * Holds the task for the download in progress; cancel paths set its cancelled flag alongside
     * the service's own flag.
     */
    DownloadTask currentTask;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns null when either argument is null or an IOException occurs. If saveTo is a
     * directory, the name is guessed from the URL, so saveTo "/sdcard/Music" with a URL ending in
     * "song.mp3" gives "/sdcard/Music/song.mp3".
     */
    private File downloadFile(String fromUri, String saveTo, String acceptHeader, Collection unacceptableMimeTypes, boolean overWrite) {
        if (fromUri == null || saveTo == null) {
            return null;
        }
        File targetFile = new File(saveTo);
        if (targetFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException("Could not determine filename.");
            }
            targetFile = new File(targetFile, filename);
        }
        // An existing file is returned untouched without any network access, and onHandleIntent
        // then reports it as DOWNLOADED.
        if (!overWrite && targetFile.exists()) {
            return targetFile;
        }

        // keep Wi-Fi awake while the download runs
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (lock != null) {
                // With reference counting off, the single release in finally frees the lock
                // however it was acquired.
                lock.setReferenceCounted(false);
                try {
                    // If acquiring fails, the error is logged and the download continues without
                    // the lock.
                    lock.acquire();
                } catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }

            String toPath = targetFile.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, toPath);
            // Sent before the transfer starts and carries the resolved absolute path, which may
            // differ from the EXTRA_TO_PATH that was requested.
            sendBroadcast(intent);

            currentTask = new DownloadTask(this, fromUri);
            HttpDownloader.download(fromUri, targetFile, acceptHeader, unacceptableMimeTypes, currentTask);
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage());
            return null;
        } finally {
            // Runs on success, on error and on the early return; isHeld guards the case where
            // acquire threw.
            if (lock != null && lock.isHeld())
                lock.release();
        }

        return targetFile;
    }

    private void broadcastCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        sendBroadcast(intent);
    }

    /**
     * Sends byte counts as long extras under EXTRA_PROGRESS_BYTES and EXTRA_TOTAL_BYTES; it is
     * package-visible rather than private.
     */
    final void broadcastProgress(String fromUri, long progress, long total) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progress);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Makes a download still on the worker report CANCELLED instead of DOWNLOADED.
        cancelled = true;
        if (currentTask != null)
            currentTask.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time, so only one download is active.
        downloadUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // When the extra is absent, existing files are overwritten.
        boolean overWrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (downloadUri != null && toPath != null) {
            File file = downloadFile(downloadUri, toPath, acceptHeader, unacceptableMimeTypes, overWrite);
            // Checked before the file result, so a cancelled download reports CANCELLED even when
            // a file was returned.
            if (cancelled) {
                broadcastCancelled(downloadUri);
            } else if (file != null) {
                boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                String fromUri = downloadUri;
                String saveTo = file.getAbsolutePath();
                Intent pintent = new Intent();
                pintent.setAction(BROADCAST_DOWNLOADED);
                pintent.addCategory(Intent.CATEGORY_DEFAULT);
                pintent.putExtra(EXTRA_FROM_URI, fromUri);
                pintent.putExtra(EXTRA_TO_PATH, saveTo);
                pintent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                sendBroadcast(pintent);
            }
        } else {
            // The broadcast may carry a null URI when the URI extra itself was missing.
            broadcastError(downloadUri, "Invalid Parameters");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                // no URI cancels whatever is running; otherwise only the matching download
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(downloadUri)) {
                    cancelled = true;
                    if (currentTask != null)
                        currentTask.cancelled = true;
                    broadcastCancelled(downloadUri);
                    // Stopping the service triggers onDestroy, which sets the same flags again.
                    stopSelf();
                }
                // A CANCEL is not queued as a download.
                return START_NOT_STICKY;
            }
        }
        // Any other intent goes to IntentService, which queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
