/*
 * Passes a TrackInfoTask outcome for one AudioItem to Audio173943: a completed result goes to
 * showTrackInfo, and an error only stores its HTML.
 */
package com.mivorio.dev540217.app647124;

// Show the track info dialog.
final class Audio173943MetadataCallback implements TrackInfoTask.Callback
{
  final Audio173943 activity;
  final AudioItem item;

  Audio173943MetadataCallback(Audio173943 paramAudio173943, AudioItem paramAudioItem)
  {
    this.activity = paramAudio173943; 
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onComplete(TrackResult result) {
      // Hands the stream status to the activity for display.
      this.activity.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onError(String bad_html, int error_code) {
	  // Only codes -3 and -1 store the HTML in lastBadHtml; other codes are ignored.
	  switch (error_code) {
	    case -3:
	    case -1:
	      this.activity.lastBadHtml = bad_html;
	      break;
		default:
		  break;
	  }
  }
}
