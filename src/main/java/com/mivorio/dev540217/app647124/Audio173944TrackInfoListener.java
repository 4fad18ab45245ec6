package com.mivorio.dev540217.app647124;

final class Audio173944TrackInfoListener implements TrackInfoListener {
	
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
		// Dialog 3 is removed and the old track info cleared before the new values are filled in.
		this.owner.removeDialog(3);
		this.owner.clearTrackInfo();
		// The title and description always come from the item. The server info only supplies
		// artist, album and year, which are blank when it is null.
		this.owner.trackTitle = this.item.title;
		// Use the retrieved track info if there is any
		if (trackInfo != null) {
			this.owner.trackArtist = trackInfo.artist;
			this.owner.trackAlbum = trackInfo.album;
			this.owner.trackYear = trackInfo.year;
		} else {
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
			this.owner.trackYear = "";
		}
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.item.description;
		// Views are refreshed and the flag set before dialog 2 is shown, so the dialog opens with
		// the new values.
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		// Dismiss any currently showing track info dialog
		this.owner.dismissTrackInfo();
		// Show the new track info dialog
		this.owner.showDialog(2);
	}
}
