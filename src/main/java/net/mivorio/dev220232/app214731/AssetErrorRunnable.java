/*
 * Fills the activity's track-info fields for an item on the error path that is logged as an
 * AssetFileDescriptor failure, and then shows dialog 2. Only the item's title and description are
 * kept, and the artist, album, year and shoutcast text are blanked.
 */
package net.mivorio.dev220232.app214731;

final class AssetErrorRunnable implements Runnable {
    final Audio21581 activity;
    final AudioItem item;

    AssetErrorRunnable(Audio21581 audio21581, AudioItem audioItem) {
        activity = audio21581;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and drops the activity's load task before any info field is
        // overwritten.
        activity.removeDialog(3);
        Audio21581.clearLoadTask(activity);
        // Here clearInfoItem runs before the fields are filled, whereas the metadata callbacks
        // call it after.
        Audio21581.clearInfoItem(activity);
        activity.infoTitle = item.getTitle();
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoShoutcast = "";
        activity.infoDescription = item.getDescription();
        Audio21581.resetInfoScrollY(activity);
        // The flag is set before showDialog(2), and ResetFlagOnClick and ResetFlagOnCancel set it
        // back to false.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Soundboard", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
