package com.mivorio.dev540217.app647124;

final class Audio173921$18 implements Runnable {
	final Audio173921 this$0;
	final AudioItem val$track;
	
	Audio173921$18(Audio173921 audio, AudioItem track) {
		this.this$0 = audio;
		this.val$track = track;
	}
	
	@Override
	public final void run() {
		// With no info, the artist, album, year and Shoutcast fields are all blank.
		this.this$0.removeDialog(3);
		Audio173921.access$5100(this.this$0);
		// access$5300 runs here before the fields are set, unlike in Audio173921$17.
		Audio173921.access$5300(this.this$0);
		this.this$0.trackInfoTitle = this.val$track.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$track.description;
		Audio173921.access$4900(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
