/*
 * Runnable that fills the activity's track-info fields from one AudioItem and then opens dialog 2.
 * The constructor only stores the activity and the item, and all the work happens in run. Because
 * run touches dialogs and the spinner, it has to run on the main thread.
 */
package com.mivorio.dev540217.app647124;

final class Audio173916ShowTrackInfoRunnable implements Runnable
{
    final com.mivorio.dev540217.app647124.Audio173916 activity;
    final com.mivorio.dev540217.app647124.AudioItem item;

    Audio173916ShowTrackInfoRunnable(Audio173916 audio173916, com.mivorio.dev540217.app647124.AudioItem audioitem)
    {
        activity = audio173916;
        item = audioitem;
    }

    /**
     * Shows dialog 2 with only the item's title and description. The artist, album, genre and
     * comment fields are blank.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.hideRefreshSpinner();
        activity.trackInfoScrollY = 0;
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        // Both fields are cleared before dialog 2 opens, which marks the fetch as finished.
        activity.trackInfoTask = null;
        activity.gettingTrackInfo = null;
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }
}
