package com.mivorio.dev540217.app647124;

final class Audio173913$18 implements java.lang.Runnable {
    final Audio173913 audio;
    final AudioItem item;


    Audio173913$18(Audio173913 outer, AudioItem audioItem) {
        audio = outer;
        item = audioItem;
    }

    /**
     * Same outcome as a null result in the track-info listener, except that access$5300 runs
     * before the fields are filled rather than after.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio173913.access$5100(audio);
        Audio173913.access$5300(audio);
        audio.infoName = item.name;
        audio.infoTitle = "";
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoExtra = "";
        audio.infoDescription = item.description;
        Audio173913.access$4900(audio);
        audio.trackInfoLoaded = true;
        audio.showDialog(2);
    }
}
