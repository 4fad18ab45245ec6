/*
 * Copies a TrackInfo result for one AudioItem into the Audio173943 track info fields, with artist,
 * album and year left empty when the result is null. It then clears the pending task and item,
 * hides the refresh spinner and shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev540217.app647124;

final class Audio173943TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio173943 activity;
  final AudioItem item;

  Audio173943TrackInfoCallback(Audio173943 paramAudio173943, AudioItem paramAudioItem)
  {
    this.activity = paramAudio173943; 
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
	    this.activity.removeDialog(3);
	    this.activity.trackInfoScrollY = 0;
	    this.activity.trackInfoTitle = this.item.title;
	    if (trackInfo != null) {
	        String str = trackInfo.artist;
	        this.activity.trackInfoArtist = str;
	        str = trackInfo.album;
	        this.activity.trackInfoAlbum = str;
	        str = trackInfo.year;
	        this.activity.trackInfoYear = str;
	    } else {
	        this.activity.trackInfoArtist = "";
	        this.activity.trackInfoAlbum = "";
	        this.activity.trackInfoYear = "";
	    }
	    // The shoutcast text is cleared on both paths; only artist, album and year depend on the
	    // result.
	    activity.trackInfoShoutcast = "";
	    activity.trackInfoDescription = this.item.description;
	    // The fetch is marked done only after every field is set, then the flag is raised and dialog 2
	    // is shown.
	    this.activity.trackInfoTask = null;
	    this.activity.pendingTrackItem = null;
	    this.activity.showingTrackInfo = true;
	    this.activity.hideRefreshSpinner();
	    this.activity.showDialog(2);
  }
}
