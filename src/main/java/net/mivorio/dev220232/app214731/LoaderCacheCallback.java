/*
 * Builds a ServiceCacheCallback for the service held by the given loader receiver and adds nothing
 * else.
 */
package net.mivorio.dev220232.app214731;

/** The callback of a cache map that the loader brought in: the service of that loader's receiver. */
public final class LoaderCacheCallback extends ServiceCacheCallback {
    public LoaderCacheCallback(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}
