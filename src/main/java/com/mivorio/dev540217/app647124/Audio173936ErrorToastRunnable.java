/*
 * Runnable that removes dialog 3 from the given Audio173936 and then shows a long toast saying
 * track info could not be obtained.
 */
package com.mivorio.dev540217.app647124;

import android.widget.Toast;

final class Audio173936ErrorToastRunnable implements Runnable {
	final Audio173936 audio;

	Audio173936ErrorToastRunnable(final Audio173936 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		Toast toast;
		audio.removeDialog(3);
		toast = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
