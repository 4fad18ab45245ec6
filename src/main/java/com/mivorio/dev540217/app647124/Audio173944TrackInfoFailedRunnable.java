package com.mivorio.dev540217.app647124;

import android.widget.Toast;

/**
 * Tells the user that the track info request failed.
 *
 */
final class Audio173944TrackInfoFailedRunnable implements Runnable {
	
	private final Audio173944 owner;
	
	Audio173944TrackInfoFailedRunnable(Audio173944 owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		// Dialog 3 is removed here too, as on the success paths, before the message is shown.
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
