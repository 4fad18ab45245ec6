/*
 * Closes dialog 3 on the Audio173943 activity and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev540217.app647124;

import android.widget.Toast;

final class Audio173943ErrorToastRunnable implements Runnable
{
  final Audio173943 activity;

  Audio173943ErrorToastRunnable(Audio173943 paramAudio173943)
  {
    this.activity = paramAudio173943; 
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
