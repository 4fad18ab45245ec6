/*
 * Runnable that shows dialog 2 using only what the AudioItem carries: its title and description,
 * with artist, album, year and shoutcast blanked. It first removes dialog 3, hides the refresh
 * spinner, resets scroll to the top and clears the task and pending-item fields, so all of these
 * are set before showDialog(2).
 */
package com.mivorio.dev540217.app647124;

final class Audio173911ShowTrackInfoRunnable implements Runnable {
    final Audio173911 audio;
    final AudioItem item;
    
    Audio173911ShowTrackInfoRunnable(Audio173911 outer, AudioItem audioItem) {
        audio = outer;
        item = audioItem;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.hideRefreshSpinner();
        audio.trackInfoScrollY = 0;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoTask = null;
        audio.gettingTrackInfo = null;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
