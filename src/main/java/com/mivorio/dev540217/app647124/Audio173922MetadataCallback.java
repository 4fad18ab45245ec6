package com.mivorio.dev540217.app647124;

/**
 * Stream status callbacks for one item's track info; a result is forwarded to the activity.
 */
final class Audio173922MetadataCallback implements TrackInfoTask.Callback {
	final Audio173922 audio;

	final AudioItem item;

	Audio173922MetadataCallback(Audio173922 _act, AudioItem _item) {
		audio = _act;
		item = _item;
	}

	@Override
	public final void onComplete(TrackResult result) {
		audio.onTrackInfoLoaded(item, result);
	}

	@Override
	public final void onError(String message, int responseCode) {
		// Only codes -3 and -1 keep the message; other errors are ignored.
		switch (responseCode) {
		case -3:
		case -1:
			audio.lastBadHtml = message;
			break;
		default:
			break;
		}
	}
}
