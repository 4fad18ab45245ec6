/*
 * Adapts a TrackInfoTask to one Audio173916 activity and one item. A completed fetch is handed to
 * showTrackInfo, and an error message may be stored on the activity.
 */
package com.mivorio.dev540217.app647124;

final class Audio173916MetadataCallback implements com.mivorio.dev540217.app647124.TrackInfoTask.Callback
{
    final com.mivorio.dev540217.app647124.Audio173916 activity;
    final com.mivorio.dev540217.app647124.AudioItem item;

    Audio173916MetadataCallback(Audio173916 audio173916, com.mivorio.dev540217.app647124.AudioItem audioitem)
    {
        activity = audio173916;
        item = audioitem;
    }

    @Override
    public final void onComplete(com.mivorio.dev540217.app647124.TrackResult downloadresult)
    {
        activity.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 record the message in downloadError. Every other code is dropped
        // without touching the activity.
        switch(i)
        {
        case -3:
        case -1:
            activity.downloadError = s;
            return;

        default:
            return;
        }
    }
}
