/*
 * Receives the outcome of a MetadataFetchTask for one AudioItem. An error with code -1 or -3
 * stores its text in lastBadHtml on the Audio173911 it holds, and other codes are dropped.
 * Completion passes the item and result to showTrackInfo.
 */
package com.mivorio.dev540217.app647124;

final class Audio173911MetadataCallback implements MetadataFetchTask.Callback {
    final Audio173911 audio;
    final AudioItem item;
    
    Audio173911MetadataCallback(Audio173911 outer, AudioItem audioItem) {
        audio = outer;
        item = audioItem;
    }
    
    @Override
    public final void onError(String s, int i) {
        switch (i) {
        case -3:
        case -1:
            audio.lastBadHtml = s;
            break;
        }
    }
    
    @Override
    public final void onComplete(TrackResult result) {
        audio.showTrackInfo(item, result);
    }
}
