/*
 * Runnable tied to one activity and one item; when run, it closes dialog 3 and refills the
 * activity's shared track-info fields from that item before opening dialog 2.
 */
package com.mivorio.dev540217.app647124;

final 
class
Audio173908ShowTrackInfoRunnable
    implements
        Runnable
{
	final Audio173908 activity;
	final AudioItem item;

	Audio173908ShowTrackInfoRunnable(Audio173908 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	/**
	 * Fallback that opens dialog 2 showing only the item's title and description, with every other
	 * field cleared.
	 */
	@Override
	public void run()
	{
		activity.removeDialog(3);
		activity.hideRefreshSpinner();
		// Zero makes the dialog open scrolled to the top.
		activity.trackInfoScrollY = 0;
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		// Clearing both marks the fetch as finished for this activity.
		activity.trackInfoTask = null;
		activity.gettingTrackInfo = null;

		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
