/*
 * Fills audio's track-info fields from the item alone, with artist, album, year and shoutcast left
 * blank, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev540217.app647124;

final class Audio173934ShowTrackInfoRunnable implements Runnable {
	final Audio173934 audio;
	final AudioItem item;

	Audio173934ShowTrackInfoRunnable(Audio173934 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopRefreshAnimation();
		audio.trackInfoScrollY = 0;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// Both pending fields are cleared before dialog 2 opens, which marks the fetch as
		// finished.
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;

		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
