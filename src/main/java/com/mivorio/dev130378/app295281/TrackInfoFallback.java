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
		Radio141622.resetTrackInfo(owner);
		// Prepares the dialog before the fields are filled, the reverse of the order used in
		// TrackInfoMetadataCallback.
		Radio141622.prepareTrackInfoDialog(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio141622.applyTrackInfo(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
