/*
 * Adapts CacheCallback to AudioCacheService: each status change is passed to broadcastStatusChange
 * with the same URI and state.
 */
package net.mivorio.dev220232.app214731;

/** Broadcasts the cache map's status changes through the cache service. */
public class ServiceCacheCallback implements CacheCallback {
    private final AudioCacheService service;

    public ServiceCacheCallback(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String uri, CacheState status) {
        service.broadcastStatusChange(uri, status);
    }
}
