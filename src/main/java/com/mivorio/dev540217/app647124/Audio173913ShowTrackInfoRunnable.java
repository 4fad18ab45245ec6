package com.mivorio.dev540217.app647124;

final class Audio173913ShowTrackInfoRunnable implements java.lang.Runnable {
    final Audio173913 audio;
    final AudioItem item;


    Audio173913ShowTrackInfoRunnable(Audio173913 outer, AudioItem audioItem) {
        audio = outer;
        item = audioItem;
    }

    /**
     * Same outcome as a null result in the track-info callback, except that the scroll position is
     * reset before the fields are filled rather than after.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.hideRefreshSpinner();
        audio.trackInfoScrollY = 0;
        audio.infoName = item.title;
        audio.infoTitle = "";
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoExtra = "";
        audio.infoDescription = item.description;
        audio.trackInfoTask = null;
        audio.gettingTrackInfo = null;
        audio.trackInfoLoaded = true;
        audio.showDialog(2);
    }
}
