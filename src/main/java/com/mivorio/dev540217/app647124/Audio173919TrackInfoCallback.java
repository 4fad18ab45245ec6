/*
 * Fills Audio173919's track-info fields for one item once a tag read ends, then removes dialog 3
 * and shows dialog 2. Title and description come from the item. Artist, album and year come from
 * the TrackInfo, or become empty when it is null. Clearing metadataTask and pendingItem marks the
 * fetch as finished, and the scroll offset restarts at 0.
 */
package com.mivorio.dev540217.app647124;

final class Audio173919TrackInfoCallback implements TrackInfoCallback {
    final Audio173919 owner;
    final AudioItem item;

    Audio173919TrackInfoCallback(Audio173919 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.metadataTask = null;
        owner.pendingItem = null;
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
    }
}
