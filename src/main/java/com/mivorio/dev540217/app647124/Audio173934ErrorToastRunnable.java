/*
 * Removes dialog 3 from the held Audio173934, then shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev540217.app647124;

import android.widget.Toast;

final class Audio173934ErrorToastRunnable implements Runnable {
	final Audio173934 audio;

	Audio173934ErrorToastRunnable(Audio173934 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
