/*
 * Runnable that, when run, removes dialog 3, stops the refresh animation and resets the screen's
 * track-info fields. Title and description come from the item and every other field is blank,
 * scrolled to the top, before dialog 2 is shown with them.
 */
package com.mivorio.dev540217.app647124;

final class Audio173938ShowTrackInfoRunnable
  implements Runnable
{
  final Audio173938 audio;
  final AudioItem item;

  Audio173938ShowTrackInfoRunnable(Audio173938 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  @Override
  public final void run() {
    audio.removeDialog(3);
    this.audio.stopRefreshAnimation();
    audio.trackInfoScrollY = 0;
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoTask = null;
    audio.trackInfoItem = null;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
