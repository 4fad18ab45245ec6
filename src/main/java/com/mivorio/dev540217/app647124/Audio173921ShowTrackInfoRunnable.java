package com.mivorio.dev540217.app647124;

final class Audio173921ShowTrackInfoRunnable implements Runnable {
	final Audio173921 this$0;
	final AudioItem val$track;
	
	Audio173921ShowTrackInfoRunnable(Audio173921 audio, AudioItem track) {
		this.this$0 = audio;
		this.val$track = track;
	}
	
	@Override
	public final void run() {
		// With no info, the artist, album, year and Shoutcast fields are all blank.
		this.this$0.removeDialog(3);
		this.this$0.hideRefreshProgress();
		// The scroll position is reset here before the fields are set, unlike in Audio173921TrackInfoCallback.
		this.this$0.trackInfoScrollY = 0;
		this.this$0.trackInfoTitle = this.val$track.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$track.description;
		this.this$0.pendingTask = null;
		this.this$0.pendingItem = null;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
