/*
 * Removes the owner's dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev540217.app647124;

import android.widget.Toast;

final class TrackInfoFailedRunnable
    implements Runnable
{

    TrackInfoFailedRunnable(
        Audio173935 audio
        )
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio173935 owner;
}
