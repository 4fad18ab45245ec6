package com.mivorio.dev540217.app647124;

final class Audio173944DownloadListener implements TrackInfoTask.Callback {
	
	private final Audio173944 owner;
	private final AudioItem item;
	
	Audio173944DownloadListener(Audio173944 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * @param result - The stream status from the fetch
	 */
	@Override
	public void onComplete(TrackResult result) {
		// The owner shows the track info using this result.
		this.owner.showTrackInfo(item, result);
	}
	
	/**
	 * @param message - The error message
	 * @param result - The result code from the fetch
	 */
	@Override
	public void onError(String message, int result) {
		// Only these result codes keep the error message
		switch (result) {
		// Only the codes -3 and -1 store the message. Every other code leaves the owner's previous
		// lastBadHtml unchanged.
		case -3:
		case -1:
			this.owner.lastBadHtml = message;
			break;
		default:
			break;
		}
	}
}
