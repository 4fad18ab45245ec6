/*
 * Runnable that opens Audio173918's track-info display for an AudioItem without fetched metadata.
 * It closes dialog 3, stops the refresh animation and resets the scroll position. It takes the
 * title and description from the item and blanks the other fields, then shows dialog 2.
 */
package com.mivorio.dev540217.app647124;

final class Audio173918ShowTrackInfoRunnable implements Runnable {
    final Audio173918 owner;
    final AudioItem item;

    Audio173918ShowTrackInfoRunnable(final Audio173918 audio, final AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.stopRefreshAnimation();
        this.owner.trackInfoScrollY = 0;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The task and pending-item references are cleared before showingTrackInfo is set and
        // dialog 2 is shown.
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackItem = null;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
