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
		this.owner.trackInfoScrollY = 0;
		// Stop the refresh spinner
		this.owner.stopRefreshing();
		this.owner.trackInfoTitle = item.title;
		// No server lookup happens here, so only the item's title and description are shown. All
		// other fields are blank.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		// The fetch is marked done before showDialog(2).
		this.owner.trackInfoTask = null;
		this.owner.pendingTrack = null;
		this.owner.showingTrackInfo = true;
		// Create a new track info dialog now
		this.owner.showDialog(2);
	}
}
