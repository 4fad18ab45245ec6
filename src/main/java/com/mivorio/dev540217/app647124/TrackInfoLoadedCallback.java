/*
 * Receives fetched TrackInfo for one AudioItem, copies it into the track info fields of the
 * Audio173932 instance and then shows dialog 2. The title and uri always come from the item, and
 * the comment is always blank.
 */
package com.mivorio.dev540217.app647124;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    private final Audio173932 outer;
    private final AudioItem item;

    TrackInfoLoadedCallback(Audio173932 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo( TrackInfo trackInfo ) {
        outer.removeDialog(3);
        outer.finishTrackInfoRequest();
        outer.trackTitle = item.title;
        // A null trackInfo leaves artist, album and year as empty strings rather than null.
        if ( trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackComment = "";
        outer.trackUrl = item.uri;
        outer.updateTrackInfoDialog();
        outer.trackInfoAvailable = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
