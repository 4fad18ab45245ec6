/*
 * Removes dialog 3 from Audio173946 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev540217.app647124;

import android.widget.Toast;

final class Audio173946ErrorToastRunnable implements Runnable {
	final Audio173946 activity;

	Audio173946ErrorToastRunnable(final Audio173946 activity1) {
		activity = activity1;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
