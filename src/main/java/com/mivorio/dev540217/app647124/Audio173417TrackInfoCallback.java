/*
 * Hands the tag data read for one playlist item to the activity it was built with. onTrackInfo
 * removes dialog 3 and the refresh spinner, fills the activity's track info fields, then opens
 * dialog 2 scrolled to the top.
 */
package com.mivorio.dev540217.app647124;

final 
class
Audio173417TrackInfoCallback
    implements
        TrackInfoCallback
{
	final Audio173417 activity;
	final AudioItem item;

	Audio173417TrackInfoCallback(Audio173417 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.hideRefreshSpinner();
		activity.trackInfoTitle = item.title;
		
		// A null result still opens the dialog, with artist, album and year blank and only the
		// item's own title and description.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		// Both task fields are cleared before the dialog opens, so the fetch counts as finished.
		activity.trackInfoTask = null;
		activity.gettingTrackInfo = null;

		activity.showingTrackInfo = true;
		activity.trackInfoScrollY = 0;
		activity.showDialog(2);
	}
}
