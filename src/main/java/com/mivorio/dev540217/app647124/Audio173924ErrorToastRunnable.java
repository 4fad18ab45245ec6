/*
 * Closes the track-info wait dialog on the given activity and replaces it with a long toast saying
 * the track info could not be obtained.
 */
package com.mivorio.dev540217.app647124;

import android.widget.Toast;

final class Audio173924ErrorToastRunnable implements Runnable {
	final Audio173924 audio;

	Audio173924ErrorToastRunnable(Audio173924 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(R.id.dialog_wait_track_info);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}								
}
