/*
 * Shows track info built from the item alone, after the loader and pending item are cleared. Title
 * and description come from the item, and artist, album, year and stream text are blanked, so no
 * value from an earlier track remains.
 */
package net.mivorio.dev220232.app214731;

final class TrackInfoFallbackTask
	implements Runnable 
{
	final Audio25051 activity;
	final AudioItem item;

	
	TrackInfoFallbackTask(Audio25051 _activity, AudioItem _item)
	{
		activity = _activity;
		item = _item;
	}

	
	@Override
	public final void run()
	{
		activity.removeDialog(3); // loading dialog
		Audio25051.clearTrackInfoLoader(activity);
		Audio25051.clearPendingTrackItem(activity);
		
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		Audio25051.resetTrackInfoScrollY(activity);
		
		activity.showingTrackInfo = true;
		activity.showDialog(2); // track info dialog
		
		Analytics.trackEvent("Soundboard", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
