/*
 * Uses a stream status for an item to fill Audio25047's track-info fields, then shows dialog 2 and
 * logs an analytics event. For a null or empty status, the title is the item's own title and the
 * shoutcast text is blank. Otherwise the title gains the stream description after a blank line,
 * and the shoutcast text lists online state, current, unique, peak and max listeners, and bitrate.
 * Artist, album and year end up empty in both cases.
 */
package net.mivorio.dev220232.app214731;

final class StreamInfoCallbackAlt implements StreamInfoListener {
    final Audio25047 activity;
    final AudioItem item;

    StreamInfoCallbackAlt(Audio25047 audio25047, AudioItem audioItem) {
        activity = audio25047;
        item = audioItem;
    }

    @Override
    public final void onStreamStatus(StreamStatus streamStatus) {
        activity.removeDialog(3);
        Audio25047.clearPendingInfoTask(activity);
        // Only the very instance returned by StreamStatus.empty() matches here, because the test
        // uses ==.
        if (streamStatus == null || streamStatus == StreamStatus.empty()) {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        } else {
            String lineSeparator = System.getProperty("line.separator");
            if (streamStatus.getDescription().length() > 0) {
                // Example: item title "News" and description "Live" produce "News", two line
                // separators, then "Live". A zero-length description leaves the title as it is.
                activity.trackInfoTitle = new StringBuilder().append(item.getTitle()).append(lineSeparator).append(lineSeparator).append(streamStatus.getDescription()).toString();
            } else {
                activity.trackInfoTitle = item.getTitle();
            }
            // getOnline is tested against 0, so any other value prints "Status: online". Example
            // output line: "Bitrate: 128" when getBitrate returns 128.
            activity.trackInfoShoutcast = new StringBuilder().append(streamStatus.getOnline() != 0 ? "Status: online" : "Status: offline").append(lineSeparator).append("Current Listeners: ").append(streamStatus.getCurrentListeners()).append(" (").append(streamStatus.getUniqueListeners()).append(" unique)").append(lineSeparator).append("Peak Listeners: ").append(streamStatus.getPeakListeners()).append(lineSeparator).append("Max Listeners: ").append(streamStatus.getMaxListeners()).append(lineSeparator).append("Bitrate: ").append(streamStatus.getBitrate()).toString();
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();
        Audio25047.resetTrackInfoScrollY(activity);
        activity.showingTrackInfo = true;
        // Cleared after the fields are written and before showDialog(2).
        Audio25047.clearPendingTrackItem(activity);
        activity.showDialog(2);
        Analytics.trackEvent("Soundboard", "Show Track Info", "7.html");
    }
}
