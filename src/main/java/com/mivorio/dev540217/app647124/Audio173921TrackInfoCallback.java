package com.mivorio.dev540217.app647124;

final class Audio173921TrackInfoCallback implements TrackInfoCallback {
	final Audio173921 this$0;
	final AudioItem val$track;
	
	Audio173921TrackInfoCallback(Audio173921 audio, AudioItem track) {
		this.this$0 = audio;
		this.val$track = track;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.this$0.removeDialog(3);
		this.this$0.hideRefreshProgress();
		this.this$0.trackInfoTitle = this.val$track.title;
		// When info is null, the artist, album and year are set blank instead of keeping earlier
		// values.
		if (info != null) {
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		}
		else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// The Shoutcast field is always blank here.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$track.description;
		this.this$0.pendingTask = null;
		this.this$0.pendingItem = null;
		// This flag is set before showDialog(2).
		this.this$0.showingTrackInfo = true;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showDialog(2);
	}
}
