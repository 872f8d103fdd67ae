/*
 * After a deletion the entry loses its saved mark and goes back to READY before DELETED is
 * broadcast, so receivers see the new state. A failure leaves the entry unchanged and broadcasts
 * an error naming the file.
 */
package net.mivorio.dev220232.app214731;

/** What the cache service does once DeleteFilesTask has deleted, or failed to delete, a cached file. */
final class FileDeletedCallback {
    private final AudioCacheService service;
    private final String uri;
    private final String filePath;

    FileDeletedCallback(AudioCacheService service, String uri, String filePath) {
        this.service = service;
        this.uri = uri;
        this.filePath = filePath;
    }

    void onDeleted(boolean deleted) {
        if (deleted) {
            service.setSaved(uri, false);
            service.setStatus(uri, CacheState.READY);
            service.broadcastDeleted(uri, filePath);
        } else {
            service.broadcastErrorMessage(filePath, "Could not delete " + filePath);
        }
    }
}
