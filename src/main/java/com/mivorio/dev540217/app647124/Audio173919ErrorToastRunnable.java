/*
 * Failure path of a track-info lookup on Audio173919: closes dialog 3, then shows the
 * unable_to_get_track_info message as a toast.
 */
package com.mivorio.dev540217.app647124;

import android.widget.Toast;

final class Audio173919ErrorToastRunnable implements Runnable {
    final Audio173919 owner;

    /**
     * owner is both the host of dialog 3 and the toast's context.
     */
    Audio173919ErrorToastRunnable(Audio173919 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Toast duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
