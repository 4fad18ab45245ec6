/*
 * Passes TrackInfoTask results to the owner. On completion it shows the track info for its item.
 * On error it stores the message in the owner's lastBadHtml.
 */
package com.mivorio.dev540217.app647124;

final class AudioItemDownloadListener
	implements TrackInfoTask.Callback
{
// ------------------------------ FIELDS ------------------------------

	private final Audio173940 owner;
	private final AudioItem item;

// --------------------------- CONSTRUCTORS ---------------------------

	AudioItemDownloadListener(Audio173940 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

// ------------------------- Interface Callback -------------------------


	@Override
	public final void onComplete(TrackResult trackResult)
	{
		owner.showTrackInfo(item, trackResult);
	}

	@Override
	public final void onError(String message, int result)
	{
		// Only result codes -3 and -1 are recorded; any other code is dropped and the owner is not
		// changed.
		switch (result)
		{
			case -3:
			case -1:

			{
				owner.lastBadHtml = message;

				break;
			}
		}
	}
}
