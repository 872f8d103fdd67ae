/*
 * Turns the metadata loaded for one item into the track info dialog. It closes dialog 3 and clears
 * the pending task. The title and description come from the item; artist, album and year come from
 * the metadata, or are empty strings when the metadata is null. Stream details are always blanked.
 * The pending item is then cleared, dialog 2 is shown and an event is logged.
 */
package net.mivorio.dev220232.app214731;

final class Audio25050MetadataListener implements MetadataListener {

    final Audio25050 activity;
    final AudioItem item;

    Audio25050MetadataListener(Audio25050 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }


    @Override
    public final void onMetadataLoaded(MediaMetadata metadata) {
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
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
        activity.resetTrackInfoScrollY();
        // Set before showDialog; the cancel and dismiss listeners clear it again.
        activity.showingTrackInfo = true;
        activity.clearTrackInfoItem();
        activity.showDialog(2);
        Analytics.trackEvent("Soundboard", "Show Track Info", "MediaMetadata");
    }
}
