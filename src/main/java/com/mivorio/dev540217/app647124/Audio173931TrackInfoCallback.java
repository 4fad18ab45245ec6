/*
 * Turns the answer of a track info lookup for one item into dialog 2 on an Audio173931 screen. It
 * closes dialog 3 and the refresh progress, copies title and description from the item and artist,
 * album and year from the result, clears trackInfoLoader and pendingTrackItem and resets the
 * scroll before showing.
 */
package com.mivorio.dev540217.app647124;

final class Audio173931TrackInfoCallback implements TrackInfoCallback {
    final Audio173931 outer;
	final AudioItem item;

    Audio173931TrackInfoCallback(Audio173931
            audio, AudioItem audioItem) {
        this.outer = audio;
    	this.item = audioItem;
    }

	@Override
	public final void onTrackInfo(TrackInfo trk) {
        outer.removeDialog(3);
    	outer.hideRefreshProgress();
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, leaving the three metadata fields blank.
        if (trk != null) {
            outer.trackInfoArtist = trk.artist;
            outer.trackInfoAlbum = trk.album;
            outer.trackInfoYear = trk.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoLoader = null;
        outer.pendingTrackItem = null;
        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog(2);
	}
}
