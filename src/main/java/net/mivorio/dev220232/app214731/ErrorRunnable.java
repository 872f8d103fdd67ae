/*
 * Drops any pending load task and item, blanks every track field except the item's title and
 * description, and resets the scroll. It then shows dialog 2 after removing dialog 3 and logs an
 * analytics event.
 */
package net.mivorio.dev220232.app214731;

/** Shows Audio21057's track info dialog with only the title and description of an unreadable sound. */
final class ErrorRunnable implements Runnable {
    final Audio21057 activity;
    final AudioItem item;

    ErrorRunnable(Audio21057 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.loadTask = null;
        activity.pendingItem = null;
        activity.trackTitle = item.getTitle();
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.getDescription();
        activity.scrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Soundboard", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
