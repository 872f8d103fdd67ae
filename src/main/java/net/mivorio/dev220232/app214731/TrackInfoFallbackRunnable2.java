/*
 * Shows the track info dialog with only the item's title and description and blanks every other
 * field. Unlike the callbacks, it clears the info task and the pending item before filling the
 * fields, and it logs the event under an error label.
 */
package net.mivorio.dev220232.app214731;

final class TrackInfoFallbackRunnable2 implements Runnable {

    final Audio21580 activity;
    final AudioItem item;

    TrackInfoFallbackRunnable2(final Audio21580 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    public final void run() {
        activity.removeDialog(3);
        Audio21580.clearInfoTask(activity);
        Audio21580.clearPendingItem(activity);

        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();

        Audio21580.resetTrackInfoScrollY(activity);

        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Soundboard", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
