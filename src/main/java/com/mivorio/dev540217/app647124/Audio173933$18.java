package com.mivorio.dev540217.app647124;

final class Audio173933$18
implements java.lang.Runnable {

	Audio173933$18(final Audio173933 this$0, final AudioItem audioItem) {
        outer = this$0;
		item = audioItem;
    }
	
	final Audio173933 outer;

	final AudioItem item;

	@Override
	public final void run() {
        // Fills the same fields as the track info listener does when no info arrives. Only the
        // item title and description carry content.
        outer.removeDialog(3);
        Audio173933.access$5100(outer);
        Audio173933.access$5300(outer);
        outer.trackInfoItemTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoTitle = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoNote = "";
        outer.trackInfoItemDescription = item.description;
        Audio173933.access$4900(outer);
        outer.trackInfoDialogShown = true;
        outer.showDialog(2);
    }
    
}
