/*
 * Runnable that, when run, removes the owning Audio173938 screen's dialog 3 and shows a long toast
 * saying track info could not be obtained.
 */
package com.mivorio.dev540217.app647124;

import android.widget.Toast;

final class Audio173938ErrorToastRunnable
  implements Runnable
{
  final Audio173938 audio;

  Audio173938ErrorToastRunnable(Audio173938 audio)
  {
    this.audio = audio;
  }
  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
