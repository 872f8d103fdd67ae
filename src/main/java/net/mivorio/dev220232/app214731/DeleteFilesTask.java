/*
 * Deletes each path on a worker thread and reports the combined result on the main thread.
 */
package net.mivorio.dev220232.app214731;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread, then tells its callback whether all of them went. */
final class DeleteFilesTask extends AsyncTask<String, Void, Boolean> {
    private final FileDeletedCallback callback;

    DeleteFilesTask(FileDeletedCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // &= does not short-circuit, so every file is tried even after one fails; no paths at
            // all gives true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
