/*
 * Opens dialog 2 on an Audio173931 screen for an item with no looked-up metadata. It closes dialog
 * 3 and the refresh progress, resets the scroll, takes title and description from the item with
 * artist, album, year and shoutcast blank, and clears trackInfoLoader and pendingTrackItem so the
 * request counts as finished.
 */
package com.mivorio.dev540217.app647124;

final class Audio173931ShowTrackInfoRunnable implements Runnable {
    final Audio173931 outer;
	final AudioItem item;

    Audio173931ShowTrackInfoRunnable(Audio173931
            audio, AudioItem audioItem) {
        this.outer = audio;
    	this.item = audioItem;
    }

	@Override
	public final void run() {
        outer.removeDialog(3);
        outer.hideRefreshProgress();
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoLoader = null;
        outer.pendingTrackItem = null;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}
	
}
