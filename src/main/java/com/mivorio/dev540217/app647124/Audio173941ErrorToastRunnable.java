/*
 * Runnable that closes dialog 3 on the given Audio173941 and then shows a long toast saying track
 * info could not be retrieved.
 */
package com.mivorio.dev540217.app647124;

import android.widget.Toast;

final class Audio173941ErrorToastRunnable
	implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio173941ErrorToastRunnable(Audio173941 audio173941_1)
    {
        super();
        audio = audio173941_1;
    }

    final Audio173941 audio;
}
