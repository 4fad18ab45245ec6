/*
 * Adapter passing a MetadataFetchTask outcome back to the outer Audio173939: a result goes to
 * handleTrackResult with the item it was fetched for, while an error only stores its message.
 */
package com.mivorio.dev540217.app647124;

final class TrackResultCallback implements MetadataFetchTask.Callback {
	final Audio173939 outer;
	final AudioItem item;
	
	TrackResultCallback(Audio173939 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onComplete(TrackResult result) {
		outer.handleTrackResult(item, result);
	}
	@Override
	public final void onError(String errorMessage, int statusCode) {
		//Only these status codes keep the error message.
		switch (statusCode) {
		case -3:
		case -1:
			outer.trackErrorMessage = errorMessage;
			break; 
		// Other codes leave trackErrorMessage unchanged, and nothing else happens on error.
		default: 
			break; 
		}
	} 
};
