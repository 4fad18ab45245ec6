/*
 * Applies a finished tag read for one track to Audio173921's track-info fields, then replaces
 * dialog 3 with dialog 2. Artist, album and year come from the TrackInfo, or are emptied when it
 * is null. Title and description come from the track, and clearing pendingTask and pendingItem
 * ends the fetch.
 */
package com.mivorio.dev540217.app647124;

final class Audio173921TrackInfoCallback implements TrackInfoCallback {
	final Audio173921 activity;
	final AudioItem track;
	
	Audio173921TrackInfoCallback(Audio173921 audio, AudioItem track) {
		this.activity = audio;
		this.track = track;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.activity.removeDialog(3);
		this.activity.hideRefreshProgress();
		this.activity.trackInfoTitle = this.track.title;
		if (info != null) {
			this.activity.trackInfoArtist = info.artist;
			this.activity.trackInfoAlbum = info.album;
			this.activity.trackInfoYear = info.year;
		}
		else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.track.description;
		this.activity.pendingTask = null;
		this.activity.pendingItem = null;
		this.activity.showingTrackInfo = true;
		this.activity.trackInfoScrollY = 0;
		this.activity.showDialog(2);
	}
}
