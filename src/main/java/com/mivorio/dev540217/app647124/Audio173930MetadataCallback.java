/*
 * Receives the outcome of a TrackInfoTask for one item for an Audio173930 screen: onComplete
 * passes the item and result to showTrackInfo, while onError keeps the string in lastBadHtml for
 * codes -1 and -3 and ignores other codes.
 */
package com.mivorio.dev540217.app647124;

final class Audio173930MetadataCallback
    implements TrackInfoTask.Callback
{

    Audio173930MetadataCallback(Audio173930 audio, AudioItem audioitem)
    {
        super();
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        switch(i)
        {
        case -3: 
        case -1: 
            owner.lastBadHtml = s;
            break;

        default:
            break;
        }
    }

    @Override
    public final void onComplete(TrackResult trackresult)
    {
        owner.showTrackInfo(item, trackresult);
    }

    final Audio173930 owner;
    final AudioItem item;
}
