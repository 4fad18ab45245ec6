/*
 * Runnable that removes dialog 3 from the outer Audio173939 and shows a long toast saying track
 * info could not be obtained.
 */
package com.mivorio.dev540217.app647124;

import android.widget.Toast;

final class ErrorRunnable implements Runnable {
	final Audio173939 outer;
	
	ErrorRunnable(Audio173939 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
	    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
