/*
 * Shows track info built from the item alone, after the load task and pending item are cleared.
 * Title and description come from the item, and artist, album, year and stream text are blanked,
 * so no value from an earlier track remains.
 */
package net.mivorio.dev220232.app214731;

final class Audio25057TrackInfoFallbackTask
	implements Runnable 
{
	final Audio25057 activity;
	final AudioItem item;

	
	Audio25057TrackInfoFallbackTask(Audio25057 _activity, AudioItem _item)
	{
		activity = _activity;
		item = _item;
	}

	
	@Override
	public final void run()
	{
		activity.removeDialog(3); // loading dialog
		Audio25057.clearLoadTask(activity);
		Audio25057.clearTrackInfoItem(activity);
		
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		Audio25057.resetTrackInfoScrollY(activity);
		
		activity.showingTrackInfo = true;
		activity.showDialog(2); // track info dialog
		
		Analytics.trackEvent("Soundboard", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
