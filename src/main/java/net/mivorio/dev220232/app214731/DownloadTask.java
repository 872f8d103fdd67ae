/*
 * Ties one download to its source uri so progress reaches FileDownloader tagged with it.
 */
package net.mivorio.dev220232.app214731;

/** One download of FileDownloader: cancelled from the main thread, reporting its progress. */
final class DownloadTask {
    private final FileDownloader downloader;
    private final String fromUri;
    /**
     * volatile so the downloading thread sees a cancel set on the main thread.
     */
    volatile boolean cancelled;

    DownloadTask(FileDownloader downloader, String fromUri) {
        this.downloader = downloader;
        this.fromUri = fromUri;
    }

    void progress(long bytes, long total) {
        downloader.broadcastProgress(fromUri, bytes, total);
    }
}
