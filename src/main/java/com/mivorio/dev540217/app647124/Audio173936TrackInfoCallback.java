/*
 * Copies a loaded TrackInfo and the item's title and description into the activity's track-info
 * fields, then removes dialog 3 and opens dialog 2.
 */
package com.mivorio.dev540217.app647124;

final class Audio173936TrackInfoCallback implements TrackInfoCallback {
	final Audio173936 audio;
	final AudioItem item;

	Audio173936TrackInfoCallback(final Audio173936 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.hideRefreshSpinner();
		audio.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year, so values from an earlier track are not
		// shown.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoTask = null;
		audio.gettingTrackInfo = null;
		audio.showingTrackInfo = true;
		// Reset to 0 before showDialog, so the dialog opens at the top.
		audio.trackInfoScrollY = 0;
		audio.showDialog(2);
	}
}
