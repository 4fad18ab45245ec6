package com.mivorio.dev540217.app647124;

final class AudioItemTrackInfoListener
	implements TrackInfoListener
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

// -------------------- Interface TrackInfoListener --------------------


	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before the fields are rewritten, and dialog 2 is shown only after
		// they are cached and refreshed.
		owner.removeDialog(3);

		owner.clearOldTrackInfo();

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

		owner.cacheCurrentTrackInfo();

		// Now show track info
		owner.showingTrackInfo = true;
		owner.refreshTrackInfo();
		owner.showDialog(2);
	}
}
