package com.mivorio.dev540217.app647124;

final class Audio173930ShowTrackInfoRunnable
    implements Runnable
{

    /**
     * Shows the same info dialog as Audio173930TrackInfoCallback but with no track metadata. Only the title and
     * description come from item, and every other field is blank.
     */
    Audio173930ShowTrackInfoRunnable(Audio173930 audio, AudioItem audioitem)
    {
        super();
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.hideRefreshAction();
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.metadataTask = null;
        owner.trackInfoItem = null;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio173930 owner;
    final AudioItem item;
}
