/*
 * Handles a track info lookup that failed for one item. It closes dialog 3, clears both the
 * pending task and the pending item, and fills the info fields with only the item's title and
 * description, blanking the rest. It then resets the scroll offset, shows dialog 2 and logs an
 * analytics event.
 */
package net.mivorio.dev220232.app214731;

final class Audio25050AssetErrorRunnable implements Runnable {

    final Audio25050 activity;
    final AudioItem item;

    Audio25050AssetErrorRunnable(Audio25050 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }


    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        // The task and the pending item are both cleared.
        activity.clearTrackInfoItem();
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.resetTrackInfoScrollY();
        // Set before showDialog; the cancel and dismiss listeners clear it again when the dialog
        // goes away.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Soundboard", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
