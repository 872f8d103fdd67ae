/*
 * Builds the track info dialog for one item of Audio25051 from a fetched stream status, using that
 * activity's static helpers to clear the pending loader, reset the scroll offset and clear the
 * pending item. A null or empty status shows only the item title. Otherwise the stream description
 * is appended under the title, and the stream field gets online state, current and unique
 * listeners, peak, max and bitrate, each on its own line. Artist, album and year are always
 * blanked before dialog 2 opens and an event is logged.
 */
package net.mivorio.dev220232.app214731;

final class Audio25051StreamListener implements StreamInfoListener {

    final Audio25051 activity;
    final AudioItem item;

    Audio25051StreamListener(Audio25051 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }


    @Override
    public final void onStreamStatus(StreamStatus streamStatus) {
        activity.removeDialog(3);
        Audio25051.clearTrackInfoLoader(activity);
        // The status is compared by reference with the object empty() returns, so an equal but
        // distinct status goes down the detail path.
        if (streamStatus == null || streamStatus == StreamStatus.empty()) {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        } else {
            String lineBreak = System.getProperty("line.separator");
            if (streamStatus.getDescription().length() > 0) {
                // For example, the title "Radio" with the description "Jazz" gives "Radio", a
                // blank line, then "Jazz".
                activity.trackInfoTitle = (item.getTitle() + lineBreak) + lineBreak + streamStatus.getDescription();
            } else {
                activity.trackInfoTitle = item.getTitle();
            }
            int peakListeners = streamStatus.getPeakListeners();
            int maxListeners = streamStatus.getMaxListeners();
            // Any non-zero online value counts as online.
            boolean available = streamStatus.getOnline() != 0;
            String activeStatus = available ? "Status: online" : "Status: offline";
            // For example, offline, 0 current, 0 unique, peak 5, max 50 and bitrate 64 give
            // "Status: offline", "Current Listeners: 0 (0 unique)", "Peak Listeners: 5", "Max
            // Listeners: 50" and "Bitrate: 64".
            activity.trackInfoShoutcast = ((((((((activeStatus + lineBreak) + "Current Listeners: ") + streamStatus.getCurrentListeners()) + " (") + streamStatus.getUniqueListeners()) + " unique)") + lineBreak) + "Peak Listeners: ") + peakListeners + lineBreak + "Max Listeners: " + maxListeners + lineBreak + "Bitrate: " + streamStatus.getBitrate();
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();
        Audio25051.resetTrackInfoScrollY(activity);
        activity.showingTrackInfo = true;
        Audio25051.clearPendingTrackItem(activity);
        activity.showDialog(2);
        Analytics.trackEvent("Soundboard", "Show Track Info", "7.html");
    }
}
