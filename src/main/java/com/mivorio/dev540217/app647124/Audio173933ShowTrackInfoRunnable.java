/*
 * When run, removes dialog 3 and the refresh action on an Audio173933 screen, then resets its
 * track-info fields: title and description from the item, the others blank, scroll at the top. It
 * drops the task and item and shows dialog 2.
 */
package com.mivorio.dev540217.app647124;

final class Audio173933ShowTrackInfoRunnable
implements java.lang.Runnable {

	Audio173933ShowTrackInfoRunnable(final Audio173933 screen, final AudioItem audioItem) {
        outer = screen;
		item = audioItem;
    }
	
	final Audio173933 outer;

	final AudioItem item;

	@Override
	public final void run() {
        outer.removeDialog(3);
        outer.hideRefreshAction();
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoYear = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
    
}
