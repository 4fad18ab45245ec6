/*
 * Turns the answer of a track info lookup for one item into the track info dialog of an
 * Audio173924 screen. It closes the wait dialog and spinner, fills the screen's fields from the
 * item and the result, marks the request finished and opens the dialog.
 */
package com.mivorio.dev540217.app647124;

final class Audio173924TrackInfoCallback implements TrackInfoCallback {
	final Audio173924 audio;
	final AudioItem item;
	
	Audio173924TrackInfoCallback(Audio173924 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		audio.removeDialog(R.id.dialog_wait_track_info);
		audio.hideRefreshSpinner();
		audio.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoTask = null;
		audio.gettingTrackInfo = null;
		audio.showingTrackInfo = true;
		audio.trackInfoScrollY = 0;
		audio.showDialog(R.id.dialog_track_info);
	}
}
