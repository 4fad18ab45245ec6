/*
 * When run, removes dialog 3 from the activity it was built with and shows a long toast saying
 * track info could not be fetched.
 */
package com.mivorio.dev540217.app647124;

import android.widget.Toast;

final 
class
Audio173417ErrorToastRunnable
    implements
        Runnable
{
	final Audio173417 activity;

	Audio173417ErrorToastRunnable(Audio173417 audio) {
		this.activity = audio;
	}

	@Override
	public void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
