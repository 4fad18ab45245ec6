package com.mivorio.dev540217.app647124;

final class Audio173933TrackInfoCallback
implements TrackInfoCallback {

	Audio173933TrackInfoCallback(final Audio173933 screen, final AudioItem audioItem) {
        outer = screen;
		item = audioItem;
    }
	
	final Audio173933 outer;

	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks the artist, year
        // and album, so no values from an earlier lookup stay on screen.
        outer.removeDialog(3);
        outer.hideRefreshAction();
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoYear = trackInfo.year;
            outer.trackInfoAlbum = trackInfo.album;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoYear = "";
            outer.trackInfoAlbum = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog(2);
    }
    
}
