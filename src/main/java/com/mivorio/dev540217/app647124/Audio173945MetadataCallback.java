/*
 * Passes a TrackInfoTask outcome for one AudioItem to Audio173945: a completed result goes to
 * showTrackInfo with the item.
 */
package com.mivorio.dev540217.app647124;

final class Audio173945MetadataCallback implements TrackInfoTask.Callback {
	final Audio173945 audio;
	final AudioItem audioItem;

	Audio173945MetadataCallback(Audio173945 audio, AudioItem audioItem) {
		super();
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onComplete(final TrackResult track) {
		audio.showTrackInfo(audioItem, track);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Errors -3 and -1 keep their HTML in lastBadHtml; any other code is dropped.
		switch (errorCode) {
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
