package com.mivorio.dev540217.app647124;

/**
 * Stream status callback tied to one activity and one track; a finished fetch is passed to
 * showTrackInfo with that same item.
 */
final 
class
Audio173908MetadataCallback
    implements
        TrackInfoTask.Callback
{
	final Audio173908 activity;
	final AudioItem item;

	Audio173908MetadataCallback(Audio173908 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}


	@Override
	public void onComplete(TrackResult result)
	{
		activity.showTrackInfo(item, result);
	}


	/**
	 * Any other error code is dropped without being recorded.
	 */
	@Override
	public void onError(String reason, int httpCode)
	{
		// Only these two error codes keep the text that came with them.
		switch (httpCode) {
		case -3:
		case -1:
			activity.lastBadHtml = reason;
			break;
		default:
			break;
		}
	}
}
