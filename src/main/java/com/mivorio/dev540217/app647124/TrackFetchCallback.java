package com.mivorio.dev540217.app647124;

/**
 * Callback for the result of a track metadata fetch.
 */
final class TrackFetchCallback implements MetadataFetchTask.Callback {
    final Audio173937 activity;
    final AudioItem item;

    /**
     * Create callback
     *
     * @param activity activity to display updates.
     * @param item     item associated with update.
     */
    TrackFetchCallback(Audio173937 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Callback to display the track info.
     *
     * @param result track info.
     */
    @Override
    public final void onComplete(TrackResult result) {
        activity.showTrackInfo(item, result);
    }

    /**
     * Handle an error fetching track information.
     *
     * @param html          text retrieved with the error.
     * @param loaderErrorId error identifier.
     */
    @Override
    public final void onError(String html, int loaderErrorId) {
        // Only error ids -3 and -1 keep the returned html on the activity. All other ids are
        // ignored and change nothing.
        switch (loaderErrorId) {
            case -3:
            case -1:
                activity.lastBadHtml = html;
                return;
            default:
        }
    }

}
