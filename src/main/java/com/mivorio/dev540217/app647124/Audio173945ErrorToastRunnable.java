/*
 * Removes dialog 3 and shows a long toast saying track info could not be got; no track fields are
 * changed.
 */
package com.mivorio.dev540217.app647124;

import android.widget.Toast;

final class Audio173945ErrorToastRunnable implements Runnable {
	final Audio173945 audio;

	Audio173945ErrorToastRunnable(Audio173945 audio) {
		super();
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
