/*
 * Copies a TrackInfo result for one AudioItem into the Audio173946 track info fields. It then
 * clears the pending task and item, raises showingTrackInfo and shows dialog 2 in place of dialog
 * 3.
 */
package com.mivorio.dev540217.app647124;

final class Audio173946TrackInfoCallback implements TrackInfoCallback {
	final Audio173946 activity;
	final AudioItem audioItem;

	Audio173946TrackInfoCallback(final Audio173946 activity1, AudioItem audioitem) {
		activity = activity1;
		audioItem = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		activity.stopRefreshSpinner();
		activity.trackInfoTitle = audioItem.title;
		// With a null result the dialog still opens, showing empty artist, album and year.
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.trackInfoTask = null;
		activity.gettingTrackInfoItem = null;
		activity.showingTrackInfo = true;
		activity.trackInfoScrollY = 0;
		activity.showDialog(2);
	}
}
