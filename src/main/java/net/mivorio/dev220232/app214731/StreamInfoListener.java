/*
 * Callback through which a stream status lookup reports its result.
 */
package net.mivorio.dev220232.app214731;

/** Told, on the main thread, the status of a live stream: StreamStatus.empty() when unknown. */
public interface StreamInfoListener {
    void onStreamStatus(StreamStatus status);
}
