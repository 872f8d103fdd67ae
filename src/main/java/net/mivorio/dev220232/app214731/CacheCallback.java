/*
 * Receives each changed entry's uri together with its new CacheState.
 */
package net.mivorio.dev220232.app214731;

/** Told by the cache map when an entry's status changes. */
public interface CacheCallback {
    void onStatusChanged(String uri, CacheState status);
}
