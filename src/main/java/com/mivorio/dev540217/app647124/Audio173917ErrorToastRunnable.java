/*
 * Runnable that removes dialog 3 from the given Audio173917 and shows a long toast saying track
 * info could not be fetched.
 */
package com.mivorio.dev540217.app647124;

import android.widget.Toast;

final class Audio173917ErrorToastRunnable
    implements Runnable {

    Audio173917ErrorToastRunnable(Audio173917 audio173917)
    {
        audio = audio173917;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio173917 audio;
}
