/*
 * Copies a TrackInfo result onto owner's info fields, taking title and description from item, and
 * opens dialog 2 once dialog 3 is removed.
 */
package com.mivorio.dev540217.app647124;

final class Audio173935TrackInfoCallback
    implements TrackInfoCallback
{

    Audio173935TrackInfoCallback(
        Audio173935 audio,
        AudioItem audioItem
        )
    {
        owner = audio;
        item = audioItem;
    }

    /**
     * Removes dialog 3 and fills every track-info field before showDialog(2), so the dialog shows
     * values for this item.
     */
    @Override
    public final void onTrackInfo(
        TrackInfo trackInfo
        )
    {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        owner.infoTitle = item.title;
        // A null trackInfo yields empty artist, album and year, so nothing from an earlier item
        // stays in those fields.
        if (trackInfo != null)
        {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        // Both pending fields are nulled before showDialog(2), marking the fetch as finished, and
        // the scroll position restarts at 0 for each new item.
        owner.infoTask = null;
        owner.pendingInfoTrack = null;
        owner.showingTrackInfo = true;
        owner.infoScrollY = 0;
        owner.showDialog(2);
    }

    final AudioItem item;
    final Audio173935 owner;
}
