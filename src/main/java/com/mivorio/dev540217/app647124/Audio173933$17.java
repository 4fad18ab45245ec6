package com.mivorio.dev540217.app647124;

final class Audio173933$17
implements TrackInfoListener {

	Audio173933$17(final Audio173933 this$0, final AudioItem audioItem) {
        outer = this$0;
		item = audioItem;
    }
	
	final Audio173933 outer;

	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks the artist, title
        // and album, so no values from an earlier lookup stay on screen.
        outer.removeDialog(3);
        Audio173933.access$5100(outer);
        outer.trackInfoItemTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoTitle = trackInfo.title;
            outer.trackInfoAlbum = trackInfo.album;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoTitle = "";
            outer.trackInfoAlbum = "";
        }
        outer.trackInfoNote = "";
        outer.trackInfoItemDescription = item.description;
        Audio173933.access$4900(outer);
        outer.trackInfoDialogShown = true;
        Audio173933.access$5300(outer);
        outer.showDialog(2);
    }
    
}
