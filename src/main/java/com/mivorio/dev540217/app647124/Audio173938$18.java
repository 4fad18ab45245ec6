package com.mivorio.dev540217.app647124;

/**
 * Fallback that shows only the item's own title and description, with the other fields blank.
 */
final class Audio173938$18
  implements Runnable
{
  final Audio173938 audio;
  final AudioItem item;

  Audio173938$18(Audio173938 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  @Override
  public final void run() {
    audio.removeDialog(3);
    Audio173938.hideRefreshProgress(this.audio);
    // Reset runs before the fields are filled, the reverse of the track info callback.
    Audio173938.resetTrackInfoDisplay(this.audio);
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    Audio173938.updateTrackInfoViews(audio);
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
