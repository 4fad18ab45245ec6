package com.mivorio.dev540217.app647124;

final class Audio173943$17
  implements TrackInfoListener
{
  final Audio173943 activity;
  final AudioItem item;

  Audio173943$17(Audio173943 paramAudio173943, AudioItem paramAudioItem)
  {
    this.activity = paramAudio173943; 
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
	    this.activity.removeDialog(3);
	    Audio173943.resetTrackInfo(this.activity);
	    this.activity.trackInfoTitle = this.item.title;
	    // A null trackInfo leaves artist, album and year blank rather than null. Title and
	    // description always come from the item.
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
	    activity.trackInfoShoutcast = "";
	    activity.trackInfoDescription = this.item.description;
	    // Views are refreshed only after every field is set, then the flag is raised and dialog 2
	    // is shown.
	    Audio173943.refreshTrackInfoViews(this.activity);
	    this.activity.showingTrackInfo = true;
	    Audio173943.hideRefreshSpinner(this.activity);
	    this.activity.showDialog(2);
  }
}
