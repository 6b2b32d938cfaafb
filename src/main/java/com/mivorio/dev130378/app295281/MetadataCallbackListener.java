package com.mivorio.dev130378.app295281;

// Fills the track info dialog from the retrieved metadata and shows it.
class MetadataCallbackListener implements MetadataCallback {

	private final Radio70130 owner;
private final AudioItem item;
	
	MetadataCallbackListener(Radio70130 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onMetadataRetrieved(TrackMetadata metadata) {
		// Dialog 3 is dismissed before dialog 2, the track info dialog, is shown.
		owner.removeDialog(3);
		owner.clearTrackInfoDialog();
		
		owner.trackInfoTitle = item.title;
		// When metadata is null the artist, album and year are blanked, so no earlier track's
		// values stay.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared because this path has no stream info.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.bindTrackInfo();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoView();
		owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
