/*
 * Receives the result of a track-info lookup for one item and copies it into the Audio173916
 * activity's info fields. It then removes dialog 3 and shows dialog 2, so the filled-in values
 * appear together.
 */
package com.mivorio.dev540217.app647124;

final class Audio173916TrackInfoCallback implements com.mivorio.dev540217.app647124.TrackInfoCallback
{
    final com.mivorio.dev540217.app647124.Audio173916 activity;
    final com.mivorio.dev540217.app647124.AudioItem item;

    Audio173916TrackInfoCallback(Audio173916 audio173916, com.mivorio.dev540217.app647124.AudioItem audioitem)
    {
        activity = audio173916;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(com.mivorio.dev540217.app647124.TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.hideRefreshSpinner();
        activity.infoTitle = item.title;
        // A null result still opens the dialog, with artist, album and genre blanked rather than
        // left over from an earlier track.
        if(trackinfo != null)
        {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoGenre = trackinfo.genre;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        // Clearing the task and the pending item marks the lookup finished before the dialog is
        // shown. The scroll position restarts at the top.
        activity.trackInfoTask = null;
        activity.gettingTrackInfo = null;
        activity.trackInfoShown = true;
        activity.trackInfoScrollY = 0;
        activity.showDialog(2);
    }
}
