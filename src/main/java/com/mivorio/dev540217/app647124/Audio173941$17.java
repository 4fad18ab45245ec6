package com.mivorio.dev540217.app647124;

final class Audio173941$17 implements TrackInfoListener
{

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed first. All track fields are set before showDialog(2), so the dialog
		// sees the new values.
		audio.removeDialog(3);
		Audio173941.access$5100(audio);
		audio.trackInfoTitle = item.title;

		// Without track info, artist, album and year are blanked rather than keeping the previous
		// track's values.
		if (trackinfo != null)
		{
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		// This field is always cleared for this item.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio173941.access$4900(audio);
		audio.showingTrackInfo = true;
		Audio173941.access$5300(audio);
		audio.showDialog(2);
	}

	Audio173941$17(Audio173941 audio173941_1, AudioItem audioitem_1)
	{
		super();
		audio = audio173941_1;
		item = audioitem_1;
	}

	final Audio173941 audio;
	final AudioItem item;
}
