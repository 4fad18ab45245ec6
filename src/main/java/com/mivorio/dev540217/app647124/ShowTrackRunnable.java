/*
 * Runnable that swaps dialog 3 for dialog 2, filling the outer activity's track fields from the
 * AudioItem's title and description and blanking artist, album, genre and comment, then marking
 * track info as available.
 */
package com.mivorio.dev540217.app647124;

final class ShowTrackRunnable implements Runnable {
	final Audio173939 outer;
	final AudioItem item;
	
	ShowTrackRunnable(Audio173939 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.finishTrackInfoRequest();
        	outer.prepareTrackInfoDialog();
        	outer.trackTitle = item.title;
        	outer.trackArtist = "";
        	outer.trackAlbum = "";
        	outer.trackGenre = "";
        	outer.trackComment = "";
        	outer.trackDescription = item.description;
		outer.updateTrackInfoDialog();
        	outer.trackInfoAvailable = true;
        	outer.showDialog(2);
	} 
};
