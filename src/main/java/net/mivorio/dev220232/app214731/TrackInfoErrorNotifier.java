/*
 * Shows Audio20870's track info dialog with only the item's own title and description. It removes
 * dialog 3, clears the task and the pending item, blanks the tag fields and resets the saved
 * scroll offset. It then sets showingTrackInfo, shows dialog 2 and logs an analytics event.
 */
package net.mivorio.dev220232.app214731;

/**
 * Used when metadata could not be read: only title and description are filled, and every other
 * field is emptied.
 */
final class TrackInfoErrorNotifier implements Runnable {

    final Audio20870 activity;
    final AudioItem item;

    TrackInfoErrorNotifier(final Audio20870 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    public final void run() {
        activity.removeDialog(3);
        Audio20870.clearTrackInfoTask(activity);
        Audio20870.clearPendingTrackInfoItem(activity);

        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();

        Audio20870.resetTrackInfoScrollY(activity);

        activity.showingTrackInfo = true;
        activity.showDialog(2);

        Analytics.trackEvent("Soundboard", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
