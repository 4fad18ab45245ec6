/*
 * Opens track info dialog 2 for the captured item using only its title and description. Every
 * looked-up field is blanked so no earlier track's values remain, and the activity's fetch state
 * is cleared.
 */
package com.mivorio.dev540217.app647124;

final class Audio173943ShowTrackInfoRunnable
  implements Runnable
{
  final Audio173943 activity;
  final AudioItem item;

  Audio173943ShowTrackInfoRunnable(Audio173943 paramAudio173943, AudioItem paramAudioItem)
  {
    this.activity = paramAudio173943; 
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run() {
	  activity.removeDialog(3);
	  this.activity.trackInfoScrollY = 0;
	  // Here the spinner is hidden before the fields are set.
	  this.activity.hideRefreshSpinner();
	  this.activity.trackInfoTitle = this.item.title;
	  this.activity.trackInfoArtist = "";
	  this.activity.trackInfoAlbum = "";
	  this.activity.trackInfoYear = "";
	  this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
	  // The task and the pending item are cleared before showingTrackInfo is raised and dialog 2
	  // is shown.
	  this.activity.trackInfoTask = null;
	  this.activity.pendingTrackItem = null;
	  this.activity.showingTrackInfo = true;
	  this.activity.showDialog(2);
  }
}
