/*
 * Takes a TrackInfo result for one AudioItem and copies it into the Audio173941 track info fields,
 * then raises showingTrackInfo and shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev540217.app647124;

final class Audio173941TrackInfoCallback implements TrackInfoCallback
{

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		audio.stopRefresh();
		audio.trackInfoTitle = item.title;

		// A null result still opens the dialog, with artist, album and year set to empty strings.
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

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
		audio.showingTrackInfo = true;
		audio.trackInfoScrollY = 0;
		audio.showDialog(2);
	}

	Audio173941TrackInfoCallback(Audio173941 audio173941_1, AudioItem audioitem_1)
	{
		super();
		audio = audio173941_1;
		item = audioitem_1;
	}

	final Audio173941 audio;
	final AudioItem item;
}
