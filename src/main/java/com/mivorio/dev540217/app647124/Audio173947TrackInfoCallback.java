/*
 * Receives fetched TrackInfo for one AudioItem and fills the owner's track-info fields from it. It
 * then removes dialog 3, clears infoTask and pendingItem, resets the scroll position and shows
 * dialog 2, as Audio173947ShowTrackInfoRunnable does using only the item.
 */
package com.mivorio.dev540217.app647124;

final class Audio173947TrackInfoCallback implements TrackInfoCallback {
    final Audio173947 owner;
    final AudioItem item;

    Audio173947TrackInfoCallback(Audio173947 outer, AudioItem audioitem) {
        owner = outer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.hideRefreshButton();
        owner.trackInfoTitle = item.title;
        // A null trackinfo leaves artist, album and year empty, so the dialog still opens with the
        // item's title and description.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
    }
}
