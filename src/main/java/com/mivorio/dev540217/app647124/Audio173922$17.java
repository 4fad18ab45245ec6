package com.mivorio.dev540217.app647124;

/**
 * Shows dialog 2 for the item's track info after dialog 3 is removed. Title and description always
 * come from the item, other fields from info or blank.
 */
final class Audio173922$17 implements TrackInfoListener {
	final Audio173922 audio;

	final AudioItem item;

	Audio173922$17(Audio173922 _act, AudioItem _item) {
		audio = _act;
		item = _item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.clearTrackInfoFields();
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
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.hideTrackInfoPanel();
		audio.showDialog(2);
	}
}
