package com.mivorio.dev540217.app647124;

/**
 * Stream status callback for one item. When the fetch completes it shows that item's track info.
 */
final class Audio173938MetadataCallback
  implements TrackInfoTask.Callback
{
  final Audio173938 audio;
  final AudioItem item;

  Audio173938MetadataCallback(Audio173938 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  @Override
  public final void onComplete(TrackResult result) {
    this.audio.showTrackInfo(this.item, result);
  }
  @Override
  public final void onError(String html, int responseCode) {
    // Only codes -3 and -1 keep the returned HTML. All other codes are ignored.
    switch (responseCode) {
    case -3:
    case -1:
      audio.lastBadHtml = html;
      break;
    default:
      break;
    }
  }
}
