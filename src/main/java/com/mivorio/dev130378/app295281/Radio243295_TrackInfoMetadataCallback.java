package com.mivorio.dev130378.app295281;

/**
 * Fills the track info fields from metadata, or with empty strings when there is none, and swaps
 * dialog 3 for dialog 2.
 */
final class TrackInfoMetadataCallback implements MetadataCallback {
	final Radio243295 radio;
	final AudioItem item;
    
	TrackInfoMetadataCallback(Radio243295 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		radio.removeDialog(3);
		// Cancels the pending fallback so track info is not shown twice.
		radio.removeTrackInfoCallbacks();
		radio.trackInfoTitle = item.title;
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setTrackInfoImageUrl();
		radio.showingTrackInfo = true;
		radio.stopListeningForConnectivity();
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
