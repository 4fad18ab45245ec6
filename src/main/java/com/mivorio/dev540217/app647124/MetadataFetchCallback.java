/*
 * Receives track lookup results for one AudioItem. On completion it passes that item and the
 * result to the owner's applyTrackInfo. On error codes -3 and -1 it stores the message string in
 * the owner's lastBadHtml and ignores every other code.
 */
package com.mivorio.dev540217.app647124;

final class MetadataFetchCallback
    implements TrackInfoTask.Callback
{

    MetadataFetchCallback(
        Audio173935 audio,
        AudioItem audioItem
        )
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onComplete(
        TrackResult trackResult
        )
    {
        owner.applyTrackInfo(item, trackResult);
    }

    @Override
    public final void onError(
        String s,
        int i
        )
    {
        switch (i)
        {
            case -3:
            case -1:
                owner.lastBadHtml = s;
                break;
            default:
                break;
        }
    }

    final AudioItem item;
    final Audio173935 owner;
}
