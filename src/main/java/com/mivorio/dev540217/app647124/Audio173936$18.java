package com.mivorio.dev540217.app647124;

final class Audio173936$18 implements Runnable {
	final Audio173936 audio;
	final AudioItem item;

	Audio173936$18(final Audio173936 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows the info dialog with only the item's title and description. The view is refreshed
		// right after the reset, before these fields are filled.
		audio.removeDialog(3);
		Audio173936.resetTrackInfoState(audio);
		Audio173936.refreshTrackInfoView(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio173936.updateTrackInfoLabels(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
