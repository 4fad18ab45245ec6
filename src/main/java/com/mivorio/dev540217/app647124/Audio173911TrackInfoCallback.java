/*
 * Callback that fills Audio173911's track info fields from a TrackInfo read for one AudioItem and
 * then opens dialog 2. A null TrackInfo blanks artist, album and year, so values from an earlier
 * track never remain. Title and description come from the item, and shoutcast is blanked in both
 * cases. Dialog 3 and the spinner are dismissed, and the task and pending item are cleared, before
 * showDialog(2) runs.
 */
package com.mivorio.dev540217.app647124;

final class Audio173911TrackInfoCallback implements TrackInfoCallback {
    final Audio173911 audio;
    final AudioItem item;
    
    Audio173911TrackInfoCallback(Audio173911 outer, AudioItem audioItem) {
        audio = outer;
        item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.hideRefreshSpinner();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoTask = null;
        audio.gettingTrackInfo = null;
        audio.showingTrackInfo = true;
        audio.trackInfoScrollY = 0;
        audio.showDialog(2);
    }
}
