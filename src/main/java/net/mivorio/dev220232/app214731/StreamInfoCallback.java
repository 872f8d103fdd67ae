/*
 * Fills the activity's track info fields from a loaded stream status and shows the info dialog. It
 * removes the waiting dialog (id 3) and clears the info task. It builds the title and status text,
 * blanks the artist, album and year, resets the scroll offset, marks the dialog as showing, clears
 * the pending item, shows dialog 2 and logs an analytics event.
 */
package net.mivorio.dev220232.app214731;

final class StreamInfoCallback implements StreamInfoListener {

    final Audio21580 activity;
    final AudioItem item;

    StreamInfoCallback(final Audio21580 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamStatus(final StreamStatus status) {
        activity.removeDialog(3);
        Audio21580.clearInfoTask(activity);

        // The empty status is matched by reference, so only that exact instance, or null, takes
        // the title-only path.
        if(status != null && status != StreamStatus.empty()) {
            final String separator = System.getProperty("line.separator");

            if(status.getDescription().length() > 0) {
                // Example: title "X" and description "Y" give "X", a blank line, then "Y".
                activity.trackInfoTitle = item.getTitle() + separator + separator + status.getDescription();
            }
            else {
                activity.trackInfoTitle = item.getTitle();
            }

            // Any nonzero online value counts as online; each stat goes on its own line, separated
            // by the platform line separator.
            activity.trackInfoShoutcast =
                    (status.getOnline() != 0 ? "Status: online" : "Status: offline") + separator +
                            "Current Listeners: " + status.getCurrentListeners() + " (" + status.getUniqueListeners() + " unique)" + separator +
                            "Peak Listeners: " + status.getPeakListeners() + separator +
                            "Max Listeners: " + status.getMaxListeners() + separator +
                            "Bitrate: " + status.getBitrate();
        }
        else {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }

        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();

        Audio21580.resetTrackInfoScrollY(activity);

        // The fields are filled before this flag is set and dialog 2 is shown, so the dialog reads
        // the new values.
        activity.showingTrackInfo = true;
        Audio21580.clearPendingItem(activity);
        activity.showDialog(2);

        Analytics.trackEvent("Soundboard", "Show Track Info", "7.html");
    }

}
