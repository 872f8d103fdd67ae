/*
 * Fills Audio25047's track-info fields for an item on the error path that is logged as an
 * AssetFileDescriptor failure, and then shows dialog 2. The item supplies only the title and
 * description, while the artist, album, year and shoutcast fields are set to empty strings.
 */
package net.mivorio.dev220232.app214731;

final class AssetErrorRunnableAlt implements Runnable {
    final Audio25047 activity;
    final AudioItem item;

    AssetErrorRunnableAlt(Audio25047 audio25047, AudioItem audioItem) {
        activity = audio25047;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the pending info task cleared before the fields are written.
        activity.removeDialog(3);
        Audio25047.clearPendingInfoTask(activity);
        // Here clearPendingTrackItem runs before the fields are filled, whereas the metadata
        // callbacks call it after.
        Audio25047.clearPendingTrackItem(activity);
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        Audio25047.resetTrackInfoScrollY(activity);
        // The flag goes true just before showDialog(2), so it is already set when the dialog
        // appears.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Soundboard", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
