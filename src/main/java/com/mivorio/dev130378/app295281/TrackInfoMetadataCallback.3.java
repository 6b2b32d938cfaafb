package com.mivorio.dev130378.app295281;

final class TrackInfoMetadataCallback implements MetadataCallback {

	private final AudioItem item;
	private final Radio141622 owner;

	TrackInfoMetadataCallback(Radio141622 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		// Dialog 3 is dismissed before the info dialog 2 is shown.
		owner.removeDialog(3);
		Radio141622.resetTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		// Missing metadata leaves artist, album and year empty but still shows the dialog with
		// title and description.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio141622.applyTrackInfo(owner);
		owner.showingTrackInfo = true;
		Radio141622.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
