/*
 * Hands the outcome of a TrackInfoTask for one item back to an Audio173931 screen: a result goes
 * to showTrackInfo with the item, and error codes -1 and -3 store the url in lastBadHtml.
 */
package com.mivorio.dev540217.app647124;

final class Audio173931MetadataCallback implements TrackInfoTask.Callback {
    final Audio173931 outer;
	final AudioItem item;

    Audio173931MetadataCallback(Audio173931
            audio, AudioItem audioItem) {
        this.outer = audio;
    	this.item = audioItem;
    }

	@Override
	public final void onComplete(TrackResult result) {
        this.outer.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String url, int responseCode) {
		switch (responseCode) {
		case -3:
		case -1:
			outer.lastBadHtml = url;
			break;
		}
	}
}
