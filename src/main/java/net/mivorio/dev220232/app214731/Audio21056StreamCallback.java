/*
 * A stream-status listener that fills Audio21056's track-info fields and opens dialog 2 in place
 * of progress dialog 3.
 */
package net.mivorio.dev220232.app214731;

/** Shows Audio21056's track info dialog for a live stream, with its server's status. */
final class Audio21056StreamCallback implements StreamInfoListener {
    final Audio21056 activity;
    final AudioItem item;

    Audio21056StreamCallback(Audio21056 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamStatus(StreamStatus status) {
        // Closes the progress dialog and drops the loader before the info dialog opens.
        activity.removeDialog(3);
        activity.trackInfoLoader = null;
        // Null, or the very instance StreamStatus.empty() returns, leaves the bare title.
        if (status != null && status != StreamStatus.empty()) {
            String separator = System.getProperty("line.separator");
            // A description, when present, follows the title after a blank line.
            activity.trackInfoTitle = status.getDescription().length() > 0
                    ? item.getTitle() + separator + separator + status.getDescription() : item.getTitle();
            // For example, online 1 with 12 current and 10 unique listeners gives "Status:
            // online", then "Current Listeners: 12 (10 unique)", each on its own line.
            activity.trackInfoShoutcast = (status.getOnline() != 0 ? "Status: online" : "Status: offline") + separator
                    + "Current Listeners: " + status.getCurrentListeners() + " (" + status.getUniqueListeners() + " unique)" + separator
                    + "Peak Listeners: " + status.getPeakListeners() + separator
                    + "Max Listeners: " + status.getMaxListeners() + separator
                    + "Bitrate: " + status.getBitrate();
        } else {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }
        // A stream has no artist, album or year tags, so those fields are blanked.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();
        // The dialog opens scrolled to the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // No item is kept for a stream's info.
        activity.trackInfoItem = null;
        activity.showDialog(2);
        Analytics.trackEvent("Soundboard", "Show Track Info", "7.html");
    }
}
