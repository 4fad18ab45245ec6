package com.mivorio.dev540217.app647124;

import android.widget.Toast;

/**
 * Simple handler to display an error for when track info is unavailable.
 */
final class TrackInfoErrorHandler implements Runnable {
    final Audio173937 activity;

    TrackInfoErrorHandler(Audio173937 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and no info dialog is shown, only the toast.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
