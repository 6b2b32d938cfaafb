package com.mivorio.dev130378.app295281;

final class TrackInfoFallback implements Runnable {

	private final AudioItem item;
	private final Radio141622 owner;

	TrackInfoFallback(Radio141622 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Shows the track info dialog with only the title and description, used when metadata
		// could not be read.
		owner.removeDialog(3);
		owner.infoLoader = null;
		// Clears the pending item before the fields are filled, the reverse of the order used in
		// Radio141622_TrackInfoMetadataCallback.
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
