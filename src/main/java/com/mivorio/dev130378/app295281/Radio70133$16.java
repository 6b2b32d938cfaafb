package com.mivorio.dev130378.app295281;

final class Radio70133$16 implements MetadataCallback {
	final Radio70133 radio;
	final AudioItem audioItem;
	
	Radio70133$16(Radio70133 radio, final AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onMetadataRetrieved(TrackMetadata metadata) {
		// Dialog 3 is removed before the track info is filled in and dialog 2 is shown.
		radio.removeDialog(3);
		Radio70133.clearTrackInfo(radio);
		radio.trackInfoTitle = audioItem.title;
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
		radio.trackInfoDescription = audioItem.description;

		Radio70133.fillTrackInfo(radio);
		radio.showingTrackInfo = true;
		Radio70133.updateTrackInfoDialog(radio);
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
