/*
 * Copies a TrackInfo result into audio's track-info fields, taking title and description from the
 * item, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev540217.app647124;

final class Audio173934TrackInfoCallback implements TrackInfoCallback {
	final Audio173934 audio;
	final AudioItem item;

	Audio173934TrackInfoCallback(Audio173934 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		audio.removeDialog(3);
		audio.stopRefreshAnimation();
		audio.trackInfoTitle = item.title;
		// A null result gives empty strings rather than nulls, so artist, album and year are
		// always set before the dialog reads them.
		if (ti != null) {
			audio.trackInfoArtist = ti.artist;
			audio.trackInfoAlbum = ti.album;
			audio.trackInfoYear = ti.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.trackInfoTask = null;
		audio.trackInfoItem = null;

		audio.showingTrackInfo = true;
		// A new item always opens at the top.
		audio.trackInfoScrollY = 0;

		audio.showDialog(2);
	}

}
