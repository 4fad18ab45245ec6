/*
 * Callback that receives fetched TrackInfo for one AudioItem and moves the outer Audio173939 from
 * dialog 3 to dialog 2. It ends the pending request, copies title and description from the item
 * and artist, album and genre from the result, refreshes the dialog and flags the info as
 * available before showing it.
 */
package com.mivorio.dev540217.app647124;

final class TrackInfoHandler implements TrackInfoCallback {
    final Audio173939 outer;
    final AudioItem item;
    
    TrackInfoHandler(Audio173939 outer, AudioItem item) {
    	this.outer = outer;
    	this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.finishTrackInfoRequest();
        outer.trackTitle = item.title;
        // A null result still shows the dialog, with artist, album and genre left blank.
        if (trackInfo != null) {
        	outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackGenre = trackInfo.genre;
        } else {
        	outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackComment = "";
        outer.trackDescription = item.description;
        outer.updateTrackInfoDialog();
        outer.trackInfoAvailable = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    } 
};
