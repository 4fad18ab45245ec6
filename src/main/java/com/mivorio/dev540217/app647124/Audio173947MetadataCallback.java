/*
 * Forwards the outcome of a metadata fetch for one AudioItem to the owning Audio173947, passing a
 * completed result to showTrackInfo.
 */
package com.mivorio.dev540217.app647124;

final class Audio173947MetadataCallback implements MetadataFetchTask.Callback {
    final Audio173947 owner;
    final AudioItem item;

    Audio173947MetadataCallback(Audio173947 outer, AudioItem audioitem) {
        owner = outer;
        item = audioitem;
    }

    @Override
    public final void onComplete(TrackResult trackresult) {
        owner.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Codes -1 and -3 store the message in owner.lastBadHtml; every other code is ignored.
        switch (i) {
            case -1: 
            case -3: 
                owner.lastBadHtml = s;
                // fall through

            default:
                break;
        }
    }
}
