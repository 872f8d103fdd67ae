/*
 * Receives the tags a metadata load produced for one AudioItem and fills Audio21056's track-info
 * fields from them and from the item itself. It then removes dialog 3 and shows dialog 2 so that
 * the dialog displays the new values. It also clears the activity's trackInfoLoader, so the
 * activity no longer holds a finished load.
 */
package net.mivorio.dev220232.app214731;

/** Shows Audio21056's track info dialog with the tags read from a track. */
final class TrackInfoResultHandler implements MetadataListener {
    final Audio21056 activity;
    final AudioItem item;

    TrackInfoResultHandler(Audio21056 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata metadata) {
        activity.removeDialog(3);
        activity.trackInfoLoader = null;
        activity.trackInfoTitle = item.getTitle();
        // Null metadata leaves artist, album and year empty.
        activity.trackInfoArtist = metadata != null ? metadata.getArtist() : "";
        activity.trackInfoAlbum = metadata != null ? metadata.getAlbum() : "";
        activity.trackInfoYear = metadata != null ? metadata.getYear() : "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        // Each new track's info opens scrolled to the top, not where the last one was left.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoItem = null;
        activity.showDialog(2);
        Analytics.trackEvent("Soundboard", "Show Track Info", "MediaMetadata");
    }
}
