/*
 * Resets the activity's shared track-info fields and opens the info dialog after closing the wait
 * dialog and the refresh spinner.
 */
package com.mivorio.dev540217.app647124;

/**
 * Shows the track info dialog with only the item's title and description, without any fetched
 * details.
 */
final class Audio173924ShowTrackInfoRunnable implements Runnable {
	final Audio173924 audio;
	final AudioItem item;

	Audio173924ShowTrackInfoRunnable(Audio173924 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(R.id.dialog_wait_track_info);
		audio.hideRefreshSpinner();
		// Scroll goes back to 0, so the dialog opens at the top and not where an earlier item left
		// it.
		audio.trackInfoScrollY = 0;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoTask = null;
		audio.gettingTrackInfo = null;
		// The flag is set before showDialog, so it is already true while the dialog is built.
		audio.showingTrackInfo = true;
		audio.showDialog(R.id.dialog_track_info);
		return;
	}
}
