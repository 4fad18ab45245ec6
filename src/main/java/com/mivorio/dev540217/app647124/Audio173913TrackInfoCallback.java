/*
 * Fills the Audio173913 track-info fields from a finished lookup for one AudioItem, then swaps the
 * progress dialog (3) for the info dialog (2). The task fields are cleared and trackInfoLoaded is
 * set before the dialog opens.
 */
package com.mivorio.dev540217.app647124;

final class Audio173913TrackInfoCallback implements TrackInfoCallback {
    final Audio173913 audio;
    final AudioItem item;


    Audio173913TrackInfoCallback(Audio173913 outer, AudioItem audioItem) {
        audio = outer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.hideRefreshSpinner();
        audio.infoName = item.title;
        // A null info sets title, artist and album to empty strings instead of leaving them null.
        if (info != null) {
            audio.infoTitle = info.title;
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
        } else {
            audio.infoTitle = "";
            audio.infoArtist = "";
            audio.infoAlbum = "";
        }
        audio.infoExtra = "";
        audio.infoDescription = item.description;
        audio.trackInfoTask = null;
        audio.gettingTrackInfo = null;
        audio.trackInfoLoaded = true;
        audio.trackInfoScrollY = 0;
        audio.showDialog(2);
    }
}
