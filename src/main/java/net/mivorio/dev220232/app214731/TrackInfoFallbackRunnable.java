package net.mivorio.dev220232.app214731;

/**
 * Used when metadata could not be read: only title and description are filled, and every other
 * field is emptied.
 */
final class TrackInfoFallbackRunnable implements Runnable {

    final Audio21058 activity;
    final AudioItem item;

    TrackInfoFallbackRunnable(final Audio21058 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    public final void run() {
        activity.removeDialog(3);
        Audio21058.clearInfoTask(activity);
        Audio21058.prepareTrackInfo(activity);

        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();

        Audio21058.updateTrackInfoViews(activity);

        activity.showingTrackInfo = true;
        activity.showDialog(2);

        AnalyticsTracker.logEvent("Soundboard", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
