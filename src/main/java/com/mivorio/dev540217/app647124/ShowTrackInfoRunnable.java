package com.mivorio.dev540217.app647124;

final class ShowTrackInfoRunnable
    implements Runnable
{

    ShowTrackInfoRunnable(
        Audio173935 audio,
        AudioItem audioItem
        )
    {
        owner = audio;
        item = audioItem;
    }

    /**
     * Shows track info built only from the item's title and description, with the other fields
     * blanked.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio173935.access$5100(owner);
        Audio173935.access$5300(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio173935.access$4900(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final AudioItem item;
    final Audio173935 owner;
}
