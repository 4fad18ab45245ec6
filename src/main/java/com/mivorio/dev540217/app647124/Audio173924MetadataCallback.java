/*
 * Relays a metadata task's outcome for one item back to the activity: completion passes the item
 * and result to showTrackInfo, and an error only records text.
 */
package com.mivorio.dev540217.app647124;

final class Audio173924MetadataCallback implements TrackInfoTask.Callback {
	final Audio173924 audio;
	final AudioItem item;

	Audio173924MetadataCallback(Audio173924 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}	
	@Override
	public final void onComplete(TrackResult trackResult) {
		audio.showTrackInfo(item, trackResult);
	}	
	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the HTML; other error codes are ignored.
		switch (code) {
		 // Case -3 falls through to -1, so both store the same text.
		 case -3: 
		 case -1: 
			audio.lastBadHtml = html;			
		}
	}
}
