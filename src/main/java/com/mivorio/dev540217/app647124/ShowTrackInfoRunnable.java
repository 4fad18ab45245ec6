/*
 * Prepares the owner's track-info fields from one AudioItem and then shows dialog 2. It first
 * removes dialog 3 and stops the refresh animation. It uses the item's title and description,
 * blanks the artist, album, year and shoutcast fields, and clears any info task and pending track.
 * All fields are set before showDialog so the dialog reads them.
 */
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

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        owner.infoScrollY = 0;
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.infoTask = null;
        owner.pendingInfoTrack = null;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final AudioItem item;
    final Audio173935 owner;
}
