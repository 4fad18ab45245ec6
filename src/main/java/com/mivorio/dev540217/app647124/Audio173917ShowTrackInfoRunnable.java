/*
 * Runnable that fills Audio173917's track fields from an AudioItem alone, with no fetched
 * metadata, then shows dialog 2.
 */
package com.mivorio.dev540217.app647124;

final class Audio173917ShowTrackInfoRunnable
    implements Runnable {

    Audio173917ShowTrackInfoRunnable(Audio173917 audio173917, AudioItem audioitem)
    {
        audio = audio173917;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // The file player is released before startTrack runs.
        audio.clearFilePlayerAndListener();
        audio.startTrack();
        audio.trackName = item.title;
        // Artist, album, composer and comment are set to empty strings, so values from an earlier
        // track do not carry over.
        audio.artist = "";
        audio.album = "";
        audio.composer = "";
        audio.comment = "";
        audio.filePath = item.description;
        audio.setTrackArtworkImage();
        // trackInfoLoaded is set before showDialog(2), so it is already true when the dialog is
        // shown.
        audio.trackInfoLoaded = true;
        audio.showDialog(2);
    }

    final AudioItem item;
    final Audio173917 audio;
}
