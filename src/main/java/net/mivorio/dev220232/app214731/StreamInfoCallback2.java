/*
 * Takes a stream status for an item, fills the activity's track-info fields, shows dialog 2 and
 * logs an analytics event. A null or empty status keeps the plain item title and a blank shoutcast
 * text. Otherwise the stream description is appended to the title after a blank line, and the
 * shoutcast text becomes a multi-line summary of online state, listener counts and bitrate.
 * Artist, album and year are always blanked.
 */
package net.mivorio.dev220232.app214731;

final class StreamInfoCallback2 implements StreamInfoListener {
    final Audio21581 activity;
    final AudioItem item;

    StreamInfoCallback2(Audio21581 audio21581, AudioItem audioItem) {
        activity = audio21581;
        item = audioItem;
    }

    @Override
    public final void onStreamStatus(StreamStatus streamStatus) {
        activity.removeDialog(3);
        Audio21581.clearLoadTask(activity);
        // The comparison with StreamStatus.empty() uses ==, so it matches only that exact
        // instance.
        if (streamStatus == null || streamStatus == StreamStatus.empty()) {
            activity.infoTitle = item.getTitle();
            activity.infoShoutcast = "";
        } else {
            // The platform line separator is read once and used in both built strings.
            String lineSeparator = System.getProperty("line.separator");
            if (streamStatus.getDescription().length() > 0) {
                // Example: title "Radio" and description "Jazz" give "Radio", two separators, then
                // "Jazz". An empty description keeps the title unchanged.
                activity.infoTitle = new StringBuilder().append(item.getTitle()).append(lineSeparator).append(lineSeparator).append(streamStatus.getDescription()).toString();
            } else {
                activity.infoTitle = item.getTitle();
            }
            // Any non-zero getOnline counts as online. For example, 12 current and 9 unique
            // listeners render as "Current Listeners: 12 (9 unique)".
            activity.infoShoutcast = new StringBuilder().append(streamStatus.getOnline() != 0 ? "Status: online" : "Status: offline").append(lineSeparator).append("Current Listeners: ").append(streamStatus.getCurrentListeners()).append(" (").append(streamStatus.getUniqueListeners()).append(" unique)").append(lineSeparator).append("Peak Listeners: ").append(streamStatus.getPeakListeners()).append(lineSeparator).append("Max Listeners: ").append(streamStatus.getMaxListeners()).append(lineSeparator).append("Bitrate: ").append(streamStatus.getBitrate()).toString();
        }
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoDescription = item.getDescription();
        Audio21581.resetInfoScrollY(activity);
        activity.showingTrackInfo = true;
        // The pending info item is cleared after the fields are set and before the dialog opens.
        Audio21581.clearInfoItem(activity);
        activity.showDialog(2);
        Analytics.trackEvent("Soundboard", "Show Track Info", "7.html");
    }
}
