/*
 * Track-info failure path for Audio173922; the toast shows the unable_to_get_track_info string
 * with audio as its context.
 */
package com.mivorio.dev540217.app647124;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast; 1 is Toast.LENGTH_LONG.
 */
final class Audio173922ErrorToastRunnable implements Runnable {
	final Audio173922 audio;

	Audio173922ErrorToastRunnable(Audio173922 _act) {
		audio = _act;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio,
				R.string.unable_to_get_track_info, 1).show();
	}
}
