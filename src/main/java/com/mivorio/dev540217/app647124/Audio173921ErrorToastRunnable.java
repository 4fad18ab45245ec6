/*
 * Failure path of a track-info lookup on Audio173921: ends the wait on dialog 3 and reports the
 * failure as a toast.
 */
package com.mivorio.dev540217.app647124;

import android.widget.Toast;

final class Audio173921ErrorToastRunnable implements Runnable {
	/**
	 * activity is both the owner of dialog 3 and the toast's context.
	 */
	final Audio173921 activity;
	
	Audio173921ErrorToastRunnable(Audio173921 audio) {
		this.activity = audio;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// Dialog 3 is removed first. The duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
