/*
 * Closes dialog 3 and the progress indicator, then fills the activity's track info from the item's
 * title and description alone, blanking artist, album, year and Shoutcast text, before showing
 * dialog 2.
 */
package com.mivorio.dev540217.app647124;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class TrackInfoFallback implements Runnable {
    final Audio173937 activity;
    final AudioItem item;


    TrackInfoFallback(Audio173937 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }


    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.dismissTrackInfoProgress();
        activity.prepareTrackInfo();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoFields();
        // The flag is set before showDialog(2), so it is already true when the dialog is shown.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

}
