/*
 * Runnable that removes the owner's dialog 3 and then shows a long toast using the
 * unable_to_get_track_info string, with the owner as the context.
 */
package com.mivorio.dev540217.app647124;

import android.widget.Toast;

final class NoTrackInfoRunnable
	implements Runnable
{
// ------------------------------ FIELDS ------------------------------

	private final Audio173940 _irOwner;

// --------------------------- CONSTRUCTORS ---------------------------

	NoTrackInfoRunnable(Audio173940 owner)
	{
		_irOwner = owner;
	}

// ------------------------ Interface Runnable ------------------------

	@Override
	public final void run()
	{
		_irOwner.removeDialog(3);

		Toast.makeText(_irOwner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
