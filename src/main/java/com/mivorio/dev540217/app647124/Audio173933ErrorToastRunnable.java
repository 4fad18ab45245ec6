/*
 * When run, removes dialog 3 from the given Audio173933 screen and shows a long toast saying track
 * info could not be obtained.
 */
package com.mivorio.dev540217.app647124;

import android.widget.Toast;

final class Audio173933ErrorToastRunnable
implements java.lang.Runnable {

	Audio173933ErrorToastRunnable(final Audio173933 screen) {
        outer = screen;
    }
	
	final Audio173933 outer;

	@Override
	public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();        
    }
    
}
