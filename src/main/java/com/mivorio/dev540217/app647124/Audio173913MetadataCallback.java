/*
 * Forwards the outcome of a TrackInfoTask to an Audio173913. A finished lookup goes to
 * showTrackInfo along with its item. An error is dropped unless its code is -3 or -1, in which
 * case only the message is kept in statusMessage.
 */
package com.mivorio.dev540217.app647124;

final class Audio173913MetadataCallback implements TrackInfoTask.Callback {
    final Audio173913 audio;
    final AudioItem item;


    Audio173913MetadataCallback(Audio173913 outer, AudioItem audioItem) {
        audio = outer;
        item = audioItem;
    }

    @Override
    public final void onComplete(TrackResult result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        switch (code) {
            case -3:
            case -1:
                audio.statusMessage = message;
                break;
            default:
                break;
        }
    }
}
