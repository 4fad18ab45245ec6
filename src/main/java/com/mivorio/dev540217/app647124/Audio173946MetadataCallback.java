/*
 * Passes a TrackInfoTask outcome for one AudioItem to Audio173946, handing a completed result to
 * showStreamInfo.
 */
package com.mivorio.dev540217.app647124;

final class Audio173946MetadataCallback implements TrackInfoTask.Callback {
	final Audio173946 activity;
	final AudioItem audioItem;

	Audio173946MetadataCallback(final Audio173946 activity1, AudioItem audioitem) {
		activity = activity1;
		audioItem = audioitem;
	}

	@Override
	public final void onComplete(TrackResult downloadresult) {
		activity.showStreamInfo(audioItem, downloadresult);
	}

	@Override
	public final void onError(String s, int i) {
		// Only -1 and -3 store the HTML, and with no default case other codes do nothing.
		switch(i) {
		case -1:
		case -3:
			activity.lastBadHtml = s;
			break;
		}
	}
}
