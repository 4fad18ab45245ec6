/*
 * Copies a finished tag read for one item into Audio173922's track-info fields and switches from
 * dialog 3 to dialog 2. A null TrackInfo leaves artist, album and year empty. Title and
 * description come from the item, and the task and pending item are cleared.
 */
package com.mivorio.dev540217.app647124;

final class Audio173922TrackInfoCallback implements TrackInfoCallback {
	final Audio173922 audio;

	final AudioItem item;

	Audio173922TrackInfoCallback(Audio173922 _act, AudioItem _item) {
		audio = _act;
		item = _item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.stopRefreshSpinner();
		audio.trackInfoTitle = item.title;

		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		audio.showingTrackInfo = true;
		audio.trackInfoScrollY = 0;
		audio.showDialog(2);
	}
}
