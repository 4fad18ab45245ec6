/*
 * Fills the track info fields of the Audio173932 instance from one AudioItem alone: the item's
 * title and uri, with artist, album, year and comment left blank. It then shows dialog 2, after
 * removing dialog 3 and finishing the pending track info request.
 */
package com.mivorio.dev540217.app647124;

final class TrackInfoDefaultsRunnable implements Runnable {
    private final Audio173932 outer;
    private final AudioItem item;

    TrackInfoDefaultsRunnable(Audio173932 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Show the track info dialog with only the item's own details.
        outer.removeDialog(3);
        outer.finishTrackInfoRequest();
        outer.prepareTrackInfoDialog();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackComment = "";
        outer.trackUrl = item.uri;
        outer.updateTrackInfoDialog();
        outer.trackInfoAvailable = true;
        outer.showDialog(2);
    }
}
