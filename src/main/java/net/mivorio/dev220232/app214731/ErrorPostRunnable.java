/*
 * Drops any pending track info load and item, blanks every dialog field except the item's title
 * and description, and resets the scroll. It then shows dialog 2 after removing dialog 3 and logs
 * an analytics event.
 */
package net.mivorio.dev220232.app214731;

/** Shows Audio21056's track info dialog with only the title and description of an unreadable sound. */
final class ErrorPostRunnable implements Runnable {
    final Audio21056 activity;
    final AudioItem item;

    ErrorPostRunnable(Audio21056 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoLoader = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Soundboard", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
