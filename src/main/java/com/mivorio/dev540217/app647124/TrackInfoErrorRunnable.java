/*
 * Removes dialog 3 from the Audio173932 instance and shows a long toast saying the track info
 * could not be obtained.
 */
package com.mivorio.dev540217.app647124;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    private final Audio173932 outer;

    TrackInfoErrorRunnable(Audio173932 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
