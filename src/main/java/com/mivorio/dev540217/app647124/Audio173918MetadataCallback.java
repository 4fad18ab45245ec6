/*
 * Passes TrackInfoTask outcomes to Audio173918. A completed result goes to showTrackInfo along
 * with the stored item.
 */
package com.mivorio.dev540217.app647124;

final class Audio173918MetadataCallback implements TrackInfoTask.Callback {
    final Audio173918 owner;
    final AudioItem item;

    Audio173918MetadataCallback(final Audio173918 audio, final AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onComplete(TrackResult result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String response, int errorCode) {
        // Only codes -3 and -1 keep the response in lastBadHtml. Any other code is dropped, so
        // lastBadHtml keeps its earlier value.
        switch (errorCode) {
            case -3:
            case -1:
                this.owner.lastBadHtml = response;
                break;
            default:
                break;
        }
    }
}
