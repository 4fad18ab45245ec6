/*
 * Shows Audio173922's track info from the item alone: it removes dialog 3, stops the spinner,
 * blanks artist, album, year and stream text, clears the task and pending item, and shows dialog
 * 2.
 */
package com.mivorio.dev540217.app647124;

final class Audio173922ShowTrackInfoRunnable implements Runnable {
	final Audio173922 audio;

	final AudioItem item;

	Audio173922ShowTrackInfoRunnable(Audio173922 _act, AudioItem _item) {
		audio = _act;
		item = _item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopRefreshSpinner();
		audio.trackInfoScrollY = 0;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
