/*
 * Passes metadata fetch results to an Audio173936 for one item: a completed fetch shows its track
 * info, and errors may keep the returned html.
 */
package com.mivorio.dev540217.app647124;

final class Audio173936MetadataCallback implements MetadataFetchTask.Callback {
	final Audio173936 audio;
	final AudioItem item;

	Audio173936MetadataCallback(final Audio173936 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(final String html, final int status) {
		// Only statuses -3 and -1 keep the html. All other statuses are ignored.
		switch (status) {
			case -3:
			case -1:
				audio.lastBadHtml = html;
				break;
		}
	}

	@Override
	public final void onComplete(final TrackResult result) {
		// The item given at construction is passed along, so the result is shown for the track
		// that was requested.
		audio.showTrackInfo(item, result);
	}
}
