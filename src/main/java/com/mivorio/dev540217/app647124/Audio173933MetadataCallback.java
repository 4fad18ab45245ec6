/*
 * Routes TrackInfoTask outcomes to an Audio173933 screen: a completed result goes to showTrackInfo
 * with the stored item, error types -3 and -1 record the filename in lastBadHtml, and any other
 * error type is ignored.
 */
package com.mivorio.dev540217.app647124;

final class Audio173933MetadataCallback
implements TrackInfoTask.Callback {

	Audio173933MetadataCallback(final Audio173933 screen, final AudioItem audioItem) {
        outer = screen;
		item = audioItem;
    }
	
	final Audio173933 outer;

	final AudioItem item;

	@Override
	public final void onComplete(TrackResult result) {
        outer.showTrackInfo(item, result);
    }

	@Override
	public final void onError(java.lang.String filename,
			int errorType) {
        switch (errorType) {
        case -3:
        case -1:
        	outer.lastBadHtml = filename;
        	break;
        }
    }
    
}
