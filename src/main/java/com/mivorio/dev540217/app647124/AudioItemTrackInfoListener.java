package com.mivorio.dev540217.app647124;

final class AudioItemTrackInfoListener
	implements TrackInfoCallback
{
// ------------------------------ FIELDS ------------------------------

	private final Audio173940 owner;
	private final AudioItem item;

// --------------------------- CONSTRUCTORS ---------------------------

	AudioItemTrackInfoListener(Audio173940 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

// -------------------- Interface TrackInfoCallback --------------------


	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before the fields are rewritten, and dialog 2 is shown only after
		// the finished load is cleared and the scroll position reset.
		owner.removeDialog(3);

		owner.stopRefreshAnimation();

		owner.trackInfoTitle = item.title;

		// A null trackInfo blanks artist, album and year, so values from an earlier track never
		// show under this title.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoLoader = null;
		owner.trackInfoItem = null;

		// Now show track info
		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
		owner.showDialog(2);
	}
}
