/*
 * Fallback for Audio173919 when no track info is available: the owner's track-info fields are
 * filled from the item alone, and dialog 2 opens as it would after a successful lookup.
 */
package com.mivorio.dev540217.app647124;

final class Audio173919ShowTrackInfoRunnable implements Runnable {
    final Audio173919 owner;
    final AudioItem item;

    Audio173919ShowTrackInfoRunnable(Audio173919 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This path uses the item's title and description only, and clears every fetched field
        // before showing dialog 2.
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // metadataTask and pendingItem are cleared, so the owner no longer holds the finished
        // lookup.
        owner.metadataTask = null;
        owner.pendingItem = null;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
