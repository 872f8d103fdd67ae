/*
 * Fills the track info fields for a stream from its loaded status and opens the info dialog.
 * Artist, album and year are blank in every case, and a status description, if non-empty, follows
 * the title after a blank line.
 */
package net.mivorio.dev220232.app214731;

final class StreamStatusLoadedListener
	implements StreamInfoListener
{
	final Audio25057 activity;
	final AudioItem item;
	
	
	StreamStatusLoadedListener(Audio25057 _activity, AudioItem _item)
	{
		activity = _activity;
		item = _item;
	}

	
	@Override
	public final void onStreamStatus(StreamStatus _streamStatus)
	{
		activity.removeDialog(3); // loading dialog
		Audio25057.clearLoadTask(activity);

		// The empty check uses ==, so only the object that StreamStatus.empty() returns matches;
		// both it and null give just the item title and blank stream text.
		if (_streamStatus == null)
		{
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}
		else if (_streamStatus == StreamStatus.empty())
		{
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}
		else
		{
			final String sep = System.getProperty("line.separator");
			if (_streamStatus.getDescription().length() > 0)
			{
				activity.trackInfoTitle = 
					item.getTitle() + sep + sep + _streamStatus.getDescription();
			}
			else
			{
				activity.trackInfoTitle = item.getTitle();
			}
			        			
			// Example: online 1, 12 current and 9 unique, peak 30, max 100, bitrate 128 gives five
			// lines, the second being Current Listeners: 12 (9 unique); any nonzero online value
			// reads as online.
			activity.trackInfoShoutcast = (_streamStatus.getOnline() != 0 ? "Status: online" : "Status: offline") +
				sep + "Current Listeners: " + _streamStatus.getCurrentListeners() + 
					" (" + _streamStatus.getUniqueListeners() + " unique)" +
				sep + "Peak Listeners: " + _streamStatus.getPeakListeners() +
				sep + "Max Listeners: " + _streamStatus.getMaxListeners() +
				sep + "Bitrate: " + _streamStatus.getBitrate();
		}			
		
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.getDescription();
		Audio25057.resetTrackInfoScrollY(activity);
		
		activity.showingTrackInfo = true;
		Audio25057.clearTrackInfoItem(activity);
		activity.showDialog(2); // track info dialog
		
		Analytics.trackEvent("Soundboard", "Show Track Info", "7.html");
	}
}
