/*
 * Does the same as the Audio20870 metadata callback, but for Audio21580. It removes the waiting
 * dialog (id 3), fills the title and description from the item and the artist, album and year from
 * the metadata or blanks, and clears the stream text. It resets the scroll offset, marks the
 * dialog as showing, clears the pending item, shows dialog 2 and logs the event.
 */
package net.mivorio.dev220232.app214731;

final class TrackInfoCallback2 implements MetadataListener {

    final Audio21580 activity;
    final AudioItem item;

    TrackInfoCallback2(final Audio21580 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final MediaMetadata data) {
        activity.removeDialog(3);
        Audio21580.clearInfoTask(activity);

        activity.trackInfoTitle = item.getTitle();
        // Null metadata blanks these three fields rather than leaving the previous item's values.
        if(data != null) {
            activity.trackInfoArtist = data.getArtist();
            activity.trackInfoAlbum = data.getAlbum();
            activity.trackInfoYear = data.getYear();
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();

        Audio21580.resetTrackInfoScrollY(activity);

        activity.showingTrackInfo = true;
        Audio21580.clearPendingItem(activity);
        activity.showDialog(2);

        Analytics.trackEvent("Soundboard", "Show Track Info", "MediaMetadata");
    }

}
