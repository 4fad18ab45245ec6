/*
 * Turns the answer of a track info lookup for one item into dialog 2 on an Audio173930 screen. It
 * closes dialog 3 and the refresh action, fills title and description from the item, clears
 * metadataTask and trackInfoItem so the request counts as finished, and resets the scroll before
 * showing.
 */
package com.mivorio.dev540217.app647124;

final class Audio173930TrackInfoCallback
    implements TrackInfoCallback
{

    Audio173930TrackInfoCallback(Audio173930 audio, AudioItem audioitem)
    {
        super();
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.hideRefreshAction();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.metadataTask = null;
        owner.trackInfoItem = null;
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
    }

    final Audio173930 owner;
    final AudioItem item;
}
