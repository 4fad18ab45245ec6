/*
 * Runnable that, when run, removes dialog 3 from the Audio173911 it holds and shows a long toast
 * saying track info is unavailable.
 */
package com.mivorio.dev540217.app647124;

import android.widget.Toast;

final class Audio173911ErrorToastRunnable implements Runnable {
    final Audio173911 audio;
    
    Audio173911ErrorToastRunnable(Audio173911 outer) {
        audio = outer;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
