/*
 * Takes loaded MediaMetadata for an item, fills the activity's track-info fields, shows dialog 2
 * and logs an analytics event. Artist, album and year come from the metadata, or are empty strings
 * when it is null. Title and description always come from the item.
 */
package net.mivorio.dev220232.app214731;

final class MetadataCallback implements MetadataListener {
    final Audio21581 activity;
    final AudioItem item;

    MetadataCallback(Audio21581 audio21581, AudioItem audioItem) {
        activity = audio21581;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata metadata) {
        // Dialog 3 is removed and the load task reference dropped before any field is written.
        activity.removeDialog(3);
        Audio21581.clearLoadTask(activity);
        activity.infoTitle = item.getTitle();
        if (metadata != null) {
            activity.infoArtist = metadata.getArtist();
            activity.infoAlbum = metadata.getAlbum();
            activity.infoYear = metadata.getYear();
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoShoutcast = "";
        activity.infoDescription = item.getDescription();
        Audio21581.resetInfoScrollY(activity);
        activity.showingTrackInfo = true;
        // The pending info item is cleared only after every field is filled, just before the
        // dialog is shown.
        Audio21581.clearInfoItem(activity);
        activity.showDialog(2);
        Analytics.trackEvent("Soundboard", "Show Track Info", "MediaMetadata");
    }
}
