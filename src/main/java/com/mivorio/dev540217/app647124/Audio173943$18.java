package com.mivorio.dev540217.app647124;

final class Audio173943$18
  implements Runnable
{
  final Audio173943 activity;
  final AudioItem item;

  Audio173943$18(Audio173943 paramAudio173943, AudioItem paramAudioItem)
  {
    this.activity = paramAudio173943; 
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run() {
	  activity.removeDialog(3);
	  Audio173943.resetTrackInfo(this.activity);
	  // Here the spinner is hidden before the fields are set.
	  Audio173943.hideRefreshSpinner(this.activity);
	  this.activity.trackInfoTitle = this.item.title;
	  this.activity.trackInfoArtist = "";
	  this.activity.trackInfoAlbum = "";
	  this.activity.trackInfoYear = "";
	  this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
	  Audio173943.refreshTrackInfoViews(this.activity);
	  this.activity.showingTrackInfo = true;
	  this.activity.showDialog(2);
  }
}
