/*
 * Fetches a URL into a file by streaming the body to a sibling ".part" file, then renaming that
 * file onto the target only when the body is complete and the task was not cancelled. The
 * DownloadTask is used in two ways: its cancelled flag is read, and its progress method is told
 * after each chunk. Every path that does not complete deletes the partial file, and the connection
 * is always disconnected.
 */
package net.mivorio.dev220232.app214731;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Downloads a URL to a file: all of it, or nothing when it fails or is cancelled. */
final class HttpDownloader {
    private HttpDownloader() {
    }

    /**
     * Refuses an answer that is not 2xx or whose content type is unacceptable (a captive portal's
     * page, say). The body goes to a temporary file that becomes the target only when complete.
     */
    static void download(String url, File target, String acceptHeader, Collection<?> unacceptableMimeTypes,
            DownloadTask task) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        File partial = new File(target.getPath() + ".part");
        boolean complete = false;
        try {
            int code = connection.getResponseCode();
            // Integer division groups statuses by hundreds: 200 and 206 give 2 and pass, while 304
            // and 404 give 3 and 4 and throw.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type + " for " + url);
            }
            // This is -1 when the server sends no length, and it is passed to progress unchanged.
            long total = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                // Cancellation is checked before each read, so a cancel stops the copy within one
                // 8 KiB buffer. End of stream (-1) also ends the loop.
                for (int n; !task.cancelled && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    task.progress(done, total);
                }
            }
            // Once cancelled, the rename is skipped. The method then returns normally with no
            // target file and no exception, while a failed rename throws below.
            complete = !task.cancelled && partial.renameTo(target);
            if (!complete && !task.cancelled) {
                throw new IOException("Cannot write " + target);
            }
        } finally {
            if (!complete) {
                partial.delete();
            }
            connection.disconnect();
        }
    }
}
