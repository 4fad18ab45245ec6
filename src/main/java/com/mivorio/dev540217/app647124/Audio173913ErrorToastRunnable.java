/*
 * Runnable that closes dialog 3 on the given Audio173913 and shows a long toast saying the track
 * info could not be fetched.
 */
package com.mivorio.dev540217.app647124;

import android.widget.Toast;

final class Audio173913ErrorToastRunnable implements java.lang.Runnable {
    final Audio173913 audio;


    Audio173913ErrorToastRunnable(Audio173913 outer) {
        audio = outer;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
