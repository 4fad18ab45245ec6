/*
 * Opens the Audio173946 track info dialog without fetched tags. It stops the refresh spinner,
 * fills the title and description from the AudioItem, leaves artist, album, year and shoutcast
 * empty, and shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev540217.app647124;

final class Audio173946ShowTrackInfoRunnable implements Runnable {
	final Audio173946 activity;
	final AudioItem audioItem;

	Audio173946ShowTrackInfoRunnable(final Audio173946 activity1, AudioItem audioitem) {
		activity = activity1;
		audioItem = audioitem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopRefreshSpinner();
		activity.trackInfoScrollY = 0;
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.trackInfoTask = null;
		activity.gettingTrackInfoItem = null;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
