/*
 * Runnable that removes dialog 3 from its Audio173930 owner and then shows a long toast saying the
 * track info could not be fetched.
 */
package com.mivorio.dev540217.app647124;

import android.widget.Toast;

final class Audio173930ErrorToastRunnable
    implements Runnable
{

    Audio173930ErrorToastRunnable(Audio173930 audio)
    {
        super();
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio173930 owner;
}
