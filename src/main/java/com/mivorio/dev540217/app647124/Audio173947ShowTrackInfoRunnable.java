/*
 * Runnable that shows an AudioItem's own title and description in the owner's dialog 2 without any
 * fetched metadata. It removes dialog 3, empties the artist, album, year and shoutcast fields,
 * resets the scroll position, and clears infoTask and pendingItem before calling showDialog.
 */
package com.mivorio.dev540217.app647124;

final class Audio173947ShowTrackInfoRunnable implements Runnable {
    final Audio173947 owner;
    final AudioItem item;

    Audio173947ShowTrackInfoRunnable(Audio173947 audio173947, AudioItem audioItem) {
        owner = audio173947;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.hideRefreshButton();
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
