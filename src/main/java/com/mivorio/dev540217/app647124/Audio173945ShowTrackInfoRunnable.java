/*
 * Fallback that opens dialog 2 for the captured item with only its title and description, blanking
 * artist, album, year and shoutcast so none from an earlier track remain.
 */
package com.mivorio.dev540217.app647124;

final class Audio173945ShowTrackInfoRunnable implements Runnable {
	final Audio173945 audio;
	final AudioItem audioItem;

	Audio173945ShowTrackInfoRunnable(Audio173945 audio, AudioItem audioItem) {
		super();
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopRefreshAnimation();
		audio.trackInfoScrollY = 0;
		audio.trackInfoTitle = audioItem.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;
		// Both fetch references are cleared before showingTrackInfo is raised and dialog 2 is
		// shown.
		audio.trackInfoTask = null;
		audio.pendingTrackInfoItem = null;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
