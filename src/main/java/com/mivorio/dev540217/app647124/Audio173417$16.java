package com.mivorio.dev540217.app647124;

/**
 * Download listener tied to one activity and one track; a finished download is passed to
 * showTrackInfo with that same item.
 */
final 
class
Audio173417$16
    implements
        Downloader.DownloadListener
{
	final Audio173417 activity;
	final AudioItem item;

	Audio173417$16(Audio173417 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}


	@Override
	public void onDownloaded(DownloadResult result)
	{
		Audio173417.showTrackInfo(activity, item, result);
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
