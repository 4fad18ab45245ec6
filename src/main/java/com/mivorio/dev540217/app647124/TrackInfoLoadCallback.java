package com.mivorio.dev540217.app647124;

/**
 * Callback for when track info has been loaded.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Audio173937 activity;
    final AudioItem item;

    /**
     * Create callback
     *
     * @param activity activity to display updates.
     * @param item     item associated with update.
     */
    TrackInfoLoadCallback(Audio173937 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Callback to display the track info.
     *
     * @param info track info.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed and the progress dismissed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.dismissTrackInfoProgress();
        activity.trackInfoTitle = item.title;
        // A null info blanks artist, album and year, so values from an earlier track are never
        // shown.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfo();
        activity.showDialog(2);
    }

}
