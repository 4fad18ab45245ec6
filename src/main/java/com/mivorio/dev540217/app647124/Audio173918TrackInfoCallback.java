/*
 * Loads a TrackInfo for an AudioItem into Audio173918's track-info fields, then shows dialog 2.
 * The steps match Audio173918ShowTrackInfoRunnable, except that artist, album and year come from
 * the result.
 */
package com.mivorio.dev540217.app647124;

final class Audio173918TrackInfoCallback implements TrackInfoCallback {
    final Audio173918 owner;
    final AudioItem item;

    Audio173918TrackInfoCallback(final Audio173918 audio, final AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.stopRefreshAnimation();
        this.owner.trackInfoTitle = this.item.title;
        // A null info gives empty strings for artist, album and year, the same as the path with no
        // metadata.
        if(info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackItem = null;
        this.owner.showingTrackInfo = true;
        // The scroll position is reset after the fields are filled rather than first. In both
        // paths it is 0 when dialog 2 opens.
        this.owner.trackInfoScrollY = 0;
        this.owner.showDialog(2);
    }
}
