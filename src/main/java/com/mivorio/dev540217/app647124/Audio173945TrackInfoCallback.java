/*
 * Takes looked-up track info for the captured item, closes dialog 3, stops the refresh animation,
 * fills the activity's track fields and then opens dialog 2.
 */
package com.mivorio.dev540217.app647124;

final class Audio173945TrackInfoCallback implements TrackInfoCallback {
	final Audio173945 audio;
	final AudioItem audioItem;

	Audio173945TrackInfoCallback(Audio173945 audio, AudioItem audioItem) {
		super();
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		// 3: waiting-on-track-info dialog
		audio.removeDialog(3);
		audio.stopRefreshAnimation();

		audio.trackInfoTitle = audioItem.title;
		// A null ti still opens dialog 2, with artist, album and year set blank instead of keeping
		// an earlier track's values.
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
		audio.trackInfoDescription = audioItem.description;
		audio.trackInfoTask = null;
		audio.pendingTrackInfoItem = null;
		audio.showingTrackInfo = true;
		audio.trackInfoScrollY = 0;
		// 2: track info dialog
		audio.showDialog(2);
	}
}
