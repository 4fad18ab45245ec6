/*
 * Forwards TrackInfoTask outcomes to an Audio173934 screen: completion calls showTrackInfo with
 * the stored item, and status codes -3 and -1 store the html in lastHtml; other codes do nothing.
 */
package com.mivorio.dev540217.app647124;

final class Audio173934MetadataCallback implements TrackInfoTask.Callback {
	final Audio173934 audio;
	final AudioItem item;

	Audio173934MetadataCallback(Audio173934 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onComplete(TrackResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int statusCode) {
		switch (statusCode) {
		case -3:
		case -1:
			audio.lastHtml = html;
			break;
		default:
			break;
		}
	}

}
