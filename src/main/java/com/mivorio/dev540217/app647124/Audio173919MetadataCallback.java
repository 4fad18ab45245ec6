/*
 * Routes a metadata fetch outcome for one item to Audio173919: a result goes with the item to
 * showTrackInfo, while error codes -3 and -1 store the text in lastBadHtml and other codes are
 * dropped.
 */
package com.mivorio.dev540217.app647124;

final class Audio173919MetadataCallback implements TrackInfoTask.Callback {
    final Audio173919 owner;
    final AudioItem item;

    Audio173919MetadataCallback(Audio173919 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onComplete(TrackResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int status) {
        switch (status) {
            case -3:
                // fall through
            case -1:
                owner.lastBadHtml = html;
                break;

            default:
                break;
        }
    }

}
