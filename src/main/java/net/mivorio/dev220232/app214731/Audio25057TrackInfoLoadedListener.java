/*
 * Fills the track info fields when metadata loading finishes and opens the info dialog. Title and
 * description come from the item, artist, album and year come from the metadata when it is
 * non-null and are blanked otherwise, and stream text is blanked.
 */
package net.mivorio.dev220232.app214731;

final class Audio25057TrackInfoLoadedListener
	implements MetadataListener
{
	final Audio25057 activity;
	final AudioItem item;

	
	Audio25057TrackInfoLoadedListener(Audio25057 _activity, AudioItem _item)
	{
		activity = _activity;
		item = _item;
	}

	
	@Override
	public final void onMetadataLoaded(MediaMetadata _metadata)
	{
		activity.removeDialog(3); // loading dialog
		Audio25057.clearLoadTask(activity);
		
		activity.trackInfoTitle = item.getTitle();
		// A null metadata result still opens the dialog, with only title and description filled.
		if (_metadata != null)
		{
			activity.trackInfoArtist = _metadata.getArtist();
			activity.trackInfoAlbum = _metadata.getAlbum();
			activity.trackInfoYear = _metadata.getYear();
		}
		else 
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		Audio25057.resetTrackInfoScrollY(activity);
		
		activity.showingTrackInfo = true;
		Audio25057.clearTrackInfoItem(activity);
		activity.showDialog(2); // track info dialog
		
		Analytics.trackEvent("Soundboard", "Show Track Info", "MediaMetadata");
	}
}
