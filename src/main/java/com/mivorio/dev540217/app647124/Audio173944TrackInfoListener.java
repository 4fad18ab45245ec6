package com.mivorio.dev540217.app647124;

final class Audio173944TrackInfoListener implements TrackInfoCallback {
	
	private final Audio173944 owner;
	private final AudioItem item;
	
	Audio173944TrackInfoListener(Audio173944 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Handles receiving the track info (null if it could not be retrieved).
	 * 
	 * @param trackInfo - the track info from the server
	 */
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed and the scroll position reset before the new values are filled in.
		this.owner.removeDialog(3);
		this.owner.trackInfoScrollY = 0;
		// The title and description always come from the item. The server info only supplies
		// artist, album and year, which are blank when it is null.
		this.owner.trackInfoTitle = this.item.title;
		// Use the retrieved track info if there is any
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// The fetch is marked done and the flag set before dialog 2 is shown, so the dialog opens
		// with the new values.
		this.owner.trackInfoTask = null;
		this.owner.pendingTrack = null;
		this.owner.showingTrackInfo = true;
		// Stop the refresh spinner
		this.owner.stopRefreshing();
		// Show the new track info dialog
		this.owner.showDialog(2);
	}
}
