/*
 * Fetches a stream server's one-line status page on TrackInfoLoader's background path, parses it
 * into a StreamStatus, and hands the result to the listener in onPostExecute. Any failure, from a
 * malformed URL to a short or non-numeric page, yields StreamStatus.empty() in place of an
 * exception. LoadStreamInfoCallback tells that result apart by comparing it by identity.
 */
package net.mivorio.dev220232.app214731;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status from its SHOUTcast server's /7.html page, on the stream's host and
 * port: one line of current listeners, status, peak, max and unique listeners, bitrate and the
 * song title (which may hold commas).
 */
public final class NetTrackInfoTask extends TrackInfoLoader<String, StreamStatus> {
    private final StreamInfoListener listener;

    public NetTrackInfoTask(StreamInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamStatus doInBackground(String... streamUrls) {
        try {
            URL stream = new URL(streamUrls[0]);
            // getPort() is -1 when the stream URL names no port, and URL then uses the protocol's
            // default port.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // The server sends the status page, not the stream, to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; Soundboard)");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    page.write(buffer, 0, n);
                }
                // Tags are stripped, and the split stops at 7 parts, so the title keeps its
                // commas. For example, "5,1,20,500,4,128,Song, Live" gives parts 5, 1, 20, 500, 4,
                // 128 and "Song, Live". ISO-8859-1 maps every byte to a character, so decoding
                // cannot fail.
                String[] fields = page.toString(StandardCharsets.ISO_8859_1.name())
                        .replaceAll("<[^>]*>", "").trim().split(",", 7);
                // The parts are reordered for the constructor: index 1 first, then 0, 4, 2, 3, 5
                // and 6. Fewer than 7 parts, or a non-number, throws and ends in the catch below.
                return new StreamStatus(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
                        Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
                        Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // The catch covers every exception, including a MalformedURLException for an
            // unparsable stream URL.
            return StreamStatus.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamStatus status) {
        listener.onStreamStatus(status);
    }
}
