/*
 * Routes a metadata fetch outcome for one track to Audio173921: results go to showTrackInfo, error
 * codes -1 and -3 store the message in lastBad7Html, and -2 or any other code is ignored.
 */
package com.mivorio.dev540217.app647124;

final class Audio173921MetadataCallback implements TrackInfoTask.Callback {
	final Audio173921 activity;
	final AudioItem track;
	
	Audio173921MetadataCallback(Audio173921 audio, AudioItem track) {
		this.activity = audio;
		this.track = track;
	}
	
	@Override
	public final void onComplete(TrackResult result) {
		this.activity.showTrackInfo(this.track, result);
	}
	
	@Override
	public final void onError(String message, int code) {
		switch (code) {
		case -3:
			this.activity.lastBad7Html = message;
		case -2:
		default:
			break;
		case -1:
			this.activity.lastBad7Html = message;
			break;
		}
	}
}
