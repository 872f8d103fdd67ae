/*
 * Runs when a track's tags have been read. It closes dialog 3 and clears the activity's loadTask,
 * then fills the activity's track-info fields from the item and the metadata. Finally it shows
 * dialog 2 and sends one analytics event.
 */
package net.mivorio.dev220232.app214731;

/** Shows Audio21057's track info dialog with the tags read from a track. */
final class LoadLocalInfoCallback implements MetadataListener {
    final Audio21057 activity;
    final AudioItem item;

    LoadLocalInfoCallback(Audio21057 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata metadata) {
        // Dialog 3 is removed and loadTask cleared before dialog 2 is shown.
        activity.removeDialog(3);
        activity.loadTask = null;
        activity.trackTitle = item.getTitle();
        // Null metadata leaves artist, album and year empty.
        activity.trackArtist = metadata != null ? metadata.getArtist() : "";
        activity.trackAlbum = metadata != null ? metadata.getAlbum() : "";
        activity.trackYear = metadata != null ? metadata.getYear() : "";
        // Tag-based info has no stream status, so that text is blanked, and a scroll position of 0
        // opens the info at its top.
        activity.trackShoutcast = "";
        activity.trackDescription = item.getDescription();
        activity.scrollY = 0;
        activity.showingTrackInfo = true;
        // pendingItem is cleared and showingTrackInfo set before dialog 2 is shown.
        activity.pendingItem = null;
        activity.showDialog(2);
        Analytics.trackEvent("Soundboard", "Show Track Info", "MediaMetadata");
    }
}
