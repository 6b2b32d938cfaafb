package com.mivorio.dev130378.app295281;

final class ErrorTrackInfoRunnable implements Runnable {
	final Radio234218 owner;
	final AudioItem item;
	ErrorTrackInfoRunnable(Radio234218 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	public final void run() {
		// Fallback when metadata cannot be read: show dialog 2 with only the item's own title and
		// description.
		owner.removeDialog(3);
		owner.unregisterForPlaylistChange();
		owner.removePlaylistChangeListener();
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.configureTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
		
	}
};
