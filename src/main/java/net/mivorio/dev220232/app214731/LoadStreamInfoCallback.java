/*
 * Turns a stream server's status into the activity's track-info fields. The title gets the
 * stream's description appended after a blank line when there is one, and a multi-line summary
 * holds the online state, listener counts and bitrate. The tag fields are always blanked. As with
 * tag-based info, dialog 3 is closed, loadTask is cleared and dialog 2 is shown.
 */
package net.mivorio.dev220232.app214731;

/** Shows Audio21057's track info dialog for a live stream, with its server's status. */
final class LoadStreamInfoCallback implements StreamInfoListener {
    final Audio21057 activity;
    final AudioItem item;

    LoadStreamInfoCallback(Audio21057 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamStatus(StreamStatus status) {
        activity.removeDialog(3);
        activity.loadTask = null;
        // Null, or the very instance StreamStatus.empty() returns, leaves the bare title.
        if (status != null && status != StreamStatus.empty()) {
            String separator = System.getProperty("line.separator");
            // With title "Radio" and description "Jazz", trackTitle becomes "Radio", two line
            // separators, then "Jazz"; an empty description leaves just "Radio".
            activity.trackTitle = status.getDescription().length() > 0
                    ? item.getTitle() + separator + separator + status.getDescription() : item.getTitle();
            // Any non-zero online value reads as online, and each fact sits on its own line.
            activity.trackShoutcast = (status.getOnline() != 0 ? "Status: online" : "Status: offline") + separator
                    + "Current Listeners: " + status.getCurrentListeners() + " (" + status.getUniqueListeners() + " unique)" + separator
                    + "Peak Listeners: " + status.getPeakListeners() + separator
                    + "Max Listeners: " + status.getMaxListeners() + separator
                    + "Bitrate: " + status.getBitrate();
        } else {
            activity.trackTitle = item.getTitle();
            activity.trackShoutcast = "";
        }
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackDescription = item.getDescription();
        activity.scrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
        Analytics.trackEvent("Soundboard", "Show Track Info", "7.html");
    }
}
