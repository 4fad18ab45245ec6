/*
 * Receives the outcome of a MetadataFetchTask for one AudioItem and passes it to the Audio173932
 * instance. A result goes to handleMetadataResult together with the item, while an error only
 * stores its message on outer, and only for error types -3 and -1.
 */
package com.mivorio.dev540217.app647124;

final class MetadataCallback implements MetadataFetchTask.Callback {
    private final Audio173932 outer;
    private final AudioItem item;

    MetadataCallback(Audio173932 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onComplete( TrackResult result ) {
        outer.handleMetadataResult( item, result );
    }

    @Override
    public final void onError( String errorMessage, final int errorType ) {
        // only these error types keep their message
        switch (errorType) {
            case -3:
            case -1:
                outer.metadataErrorMessage = errorMessage;
                break;
            // Other error types are dropped without touching metadataErrorMessage.
            default:
                break;
        }
    }
}
