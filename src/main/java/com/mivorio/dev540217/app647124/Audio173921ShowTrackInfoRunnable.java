/*
 * Shows Audio173921's track info using only the track's own title and description. It removes
 * dialog 3, stops the refresh progress, blanks artist, album, year and stream text, clears
 * pendingTask and pendingItem, sets showingTrackInfo and then shows dialog 2.
 */
package com.mivorio.dev540217.app647124;

final class Audio173921ShowTrackInfoRunnable implements Runnable {
	final Audio173921 activity;
	final AudioItem track;
	
	Audio173921ShowTrackInfoRunnable(Audio173921 audio, AudioItem track) {
		this.activity = audio;
		this.track = track;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.hideRefreshProgress();
		// The scroll position is reset here before the fields are set, unlike in Audio173921TrackInfoCallback.
		this.activity.trackInfoScrollY = 0;
		this.activity.trackInfoTitle = this.track.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.track.description;
		this.activity.pendingTask = null;
		this.activity.pendingItem = null;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
