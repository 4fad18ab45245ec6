/*
 * Receives TrackInfoTask results for one AudioItem on behalf of an Audio173941: on success it
 * hands the item and result to showTrackInfo, and for error codes -1 and -3 it saves the message.
 */
package com.mivorio.dev540217.app647124;

final class Audio173941MetadataCallback
	implements TrackInfoTask.Callback
{

    @Override
    public final void onComplete(TrackResult trackresult)
    {
        audio.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch(i)
        {
        // Any code other than -1 or -3 is ignored, leaving lastBadHtml unchanged.
        default:
            return;

        case -3: 
        case -1: 
            audio.lastBadHtml = s;
            break;
        }
    }

    Audio173941MetadataCallback(Audio173941 audio173941_1, AudioItem audioitem_1)
    {
        super();
        audio = audio173941_1;
        item = audioitem_1;
    }

    final Audio173941 audio;
    final AudioItem item;
}
