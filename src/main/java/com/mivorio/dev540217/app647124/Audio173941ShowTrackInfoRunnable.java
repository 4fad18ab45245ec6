/*
 * Fills the Audio173941 track info fields from the track's title and description only, with
 * artist, album, year and shoutcast left empty, then shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev540217.app647124;

final class Audio173941ShowTrackInfoRunnable implements Runnable
{

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.stopRefresh();
		audio.trackInfoScrollY = 0;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The task and item references are both nulled before the flag is raised and dialog 2 is
		// shown.
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	Audio173941ShowTrackInfoRunnable(Audio173941 audio173941_1, AudioItem audioitem_1)
	{
		super();
		audio = audio173941_1;
		item = audioitem_1;
	}

	final Audio173941 audio;
	final AudioItem item;
}
