/*
 * Track-info callback that removes dialog 3, stops the refresh animation and copies the item's
 * title and description into the Audio173938 screen. It adds artist, album and year from the
 * fetched tags, then marks the info as showing and opens dialog 2.
 */
package com.mivorio.dev540217.app647124;

final class Audio173938TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio173938 audio;
  final AudioItem item;

  Audio173938TrackInfoCallback(Audio173938 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    audio.removeDialog(3);
    this.audio.stopRefreshAnimation();
    audio.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings
    // rather than left from an earlier track.
    if (trackInfo != null) {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    }
    else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // The finished task and its item are cleared before showingTrackInfo is set and the dialog is
    // shown.
    audio.trackInfoTask = null;
    audio.trackInfoItem = null;
    audio.showingTrackInfo = true;
    audio.trackInfoScrollY = 0;
    audio.showDialog(2);
  }
}
