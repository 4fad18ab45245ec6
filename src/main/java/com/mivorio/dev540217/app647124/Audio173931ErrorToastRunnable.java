/*
 * Runnable that removes dialog 3 from its Audio173931 owner and shows a long toast saying the
 * track info could not be fetched.
 */
package com.mivorio.dev540217.app647124;

import android.widget.Toast;

final class Audio173931ErrorToastRunnable implements Runnable {
    final Audio173931 outer;

    Audio173931ErrorToastRunnable(Audio173931
            audio) {
        this.outer = audio;
    }

	@Override
	public final void run() {
        outer.removeDialog(3);
    	Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
