package com.mivorio.dev540217.app647124;

final class Audio173936ShowTrackInfoRunnable implements Runnable {
	final Audio173936 audio;
	final AudioItem item;

	Audio173936ShowTrackInfoRunnable(final Audio173936 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows the info dialog with only the item's title and description. The scroll position is
		// reset right after the spinner is hidden, before these fields are filled.
		audio.removeDialog(3);
		audio.hideRefreshSpinner();
		audio.trackInfoScrollY = 0;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoTask = null;
		audio.gettingTrackInfo = null;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
