/*
 * Runnable that closes dialog 3 on the activity it was given and shows a long toast saying the
 * track info could not be fetched.
 */
package com.mivorio.dev540217.app647124;

import android.widget.Toast;

final class Audio173916ErrorToastRunnable implements Runnable
{
    /**
     * Kept so that run can reach this activity's dialogs later.
     */
    final com.mivorio.dev540217.app647124.Audio173916 activity;

    Audio173916ErrorToastRunnable(Audio173916 audio173916)
    {
        activity = audio173916;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is dismissed before the toast. The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
