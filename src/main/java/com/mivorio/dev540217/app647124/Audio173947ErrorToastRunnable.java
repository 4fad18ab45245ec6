/*
 * Runnable for the owning Audio173947 that removes dialog 3 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev540217.app647124;

import android.widget.Toast;

final class Audio173947ErrorToastRunnable implements Runnable {
    final Audio173947 owner;

    Audio173947ErrorToastRunnable(Audio173947 outer) {
        owner = outer;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
