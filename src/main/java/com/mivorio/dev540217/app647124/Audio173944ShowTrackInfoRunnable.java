package com.mivorio.dev540217.app647124;

final class Audio173944ShowTrackInfoRunnable implements Runnable {
	
	private final Audio173944 owner;
	private final AudioItem item;
	
	Audio173944ShowTrackInfoRunnable(Audio173944 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void run() {
		this.owner.removeDialog(3);
		this.owner.clearTrackInfo();
		// Dismiss any currently showing track info dialog
		this.owner.dismissTrackInfo();
		this.owner.trackTitle = item.title;
		// No server lookup happens here, so only the item's title and description are shown. All
		// other fields are blank.
		this.owner.trackArtist = "";
		this.owner.trackAlbum = "";
		this.owner.trackYear = "";
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = item.description;
		// The views must be updated before showDialog(2), or the dialog shows the previous track.
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		// Create a new track info dialog now
		this.owner.showDialog(2);
	}
}
