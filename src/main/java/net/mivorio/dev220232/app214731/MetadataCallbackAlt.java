/*
 * Copies loaded MediaMetadata into Audio25047's track-info fields for an item, then shows dialog 2
 * and logs the event. Artist, album and year fall back to empty strings on null metadata, and the
 * title and description are read from the item in every case.
 */
package net.mivorio.dev220232.app214731;

final class MetadataCallbackAlt implements MetadataListener {
    final Audio25047 activity;
    final AudioItem item;

    MetadataCallbackAlt(Audio25047 audio25047, AudioItem audioItem) {
        activity = audio25047;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata metadata) {
        // Dismisses dialog 3 and clears the pending info task before the fields change.
        activity.removeDialog(3);
        Audio25047.clearPendingInfoTask(activity);
        activity.trackInfoTitle = item.getTitle();
        if (metadata != null) {
            activity.trackInfoArtist = metadata.getArtist();
            activity.trackInfoAlbum = metadata.getAlbum();
            activity.trackInfoYear = metadata.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        Audio25047.resetTrackInfoScrollY(activity);
        activity.showingTrackInfo = true;
        // Clearing the pending track item comes after all fields are set and right before
        // showDialog(2).
        Audio25047.clearPendingTrackItem(activity);
        activity.showDialog(2);
        Analytics.trackEvent("Soundboard", "Show Track Info", "MediaMetadata");
    }
}
