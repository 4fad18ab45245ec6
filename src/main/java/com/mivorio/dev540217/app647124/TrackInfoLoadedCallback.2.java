package com.mivorio.dev540217.app647124;

final class TrackInfoLoadedCallback
    implements TrackInfoCallback
{

    TrackInfoLoadedCallback(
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
        Audio173935.access$5100(owner);
        owner.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio173935.access$4900(owner);
        owner.showingTrackInfo = true;
        Audio173935.access$5300(owner);
        owner.showDialog(2);
    }

    final AudioItem item;
    final Audio173935 owner;
}
