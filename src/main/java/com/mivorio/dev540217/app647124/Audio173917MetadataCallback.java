/*
 * Passes TrackInfoTask outcomes to Audio173917. On completion, the stored item and the result go
 * to finishedDownload. On error, at most the message is recorded.
 */
package com.mivorio.dev540217.app647124;

final class Audio173917MetadataCallback implements TrackInfoTask.Callback {

    Audio173917MetadataCallback(Audio173917 audio173917, AudioItem item)
    {
        audio = audio173917;
        this.item = item;
    }

    @Override
    public final void onComplete(TrackResult result)
    {
        audio.finishedDownload(item, result);
    }

    @Override
    public final void onError(String message, int errorCode)
    {
        // Only codes -1 and -3 store the message in errorMessage. Any other code is ignored and
        // leaves the previous errorMessage in place.
        switch(errorCode) {
        case -1:
        case -3: 
            audio.errorMessage = message;
            break;

        default:
            return;
        }
    }

    final AudioItem item;
    final Audio173917 audio;
}
