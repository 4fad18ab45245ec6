/*
 * Failure path of a track-info lookup on the owning Audio173918: dialog 3 is closed, then the
 * unable_to_get_track_info message appears as a long toast.
 */
package com.mivorio.dev540217.app647124;

import android.widget.Toast;

final class Audio173918ErrorToastRunnable implements Runnable {
    final Audio173918 owner;

    Audio173918ErrorToastRunnable(final Audio173918 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
