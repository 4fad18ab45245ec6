/*
 * Takes the TrackInfo result for an AudioItem and copies it into Audio173917. It closes dialog 3
 * and releases the file player. The title and path come from the item; artist, album and composer
 * come from the result. It then starts the track and shows dialog 2.
 */
package com.mivorio.dev540217.app647124;

final class Audio173917TrackInfoCallback implements TrackInfoCallback {

    Audio173917TrackInfoCallback(Audio173917 audio173917, AudioItem item)
    {
        audio = audio173917;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.clearFilePlayerAndListener();
        audio.trackName = item.title;
        // A null trackInfo counts as having no metadata. The three fields become empty strings
        // rather than null, as in the runnable path.
        if(trackInfo != null)
        {
            audio.artist = trackInfo.artist;
            audio.album = trackInfo.album;
            audio.composer = trackInfo.composer;
        } else
        {
            audio.artist = "";
            audio.album = "";
            audio.composer = "";
        }
        audio.comment = "";
        audio.filePath = item.description;
        audio.setTrackArtworkImage();
        audio.trackInfoLoaded = true;
        audio.startTrack();
        audio.showDialog(2);
    }

    final AudioItem item;
    final Audio173917 audio;
}
