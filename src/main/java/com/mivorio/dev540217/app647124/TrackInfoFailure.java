/*
 * Runnable for the case where no track details were obtained. It removes dialog 3, stops the
 * refresh animation and resets the scroll position. It then fills the owner's track-info fields
 * from the item's title and description alone, with the other fields blank, and clears the pending
 * loader and item before showing dialog 2.
 */
package com.mivorio.dev540217.app647124;

final class TrackInfoFailure
	implements Runnable
{
// ------------------------------ FIELDS ------------------------------

	private final Audio173940 owner;
	private final AudioItem item;

// --------------------------- CONSTRUCTORS ---------------------------

	TrackInfoFailure(Audio173940 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

// --------------------- Interface Runnable ---------------------


	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.stopRefreshAnimation();

		owner.trackInfoScrollY = 0;

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoLoader = null;
		owner.trackInfoItem = null;

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
