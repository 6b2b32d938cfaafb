package com.mivorio.dev130378.app295281;

final class Radio56028$16 implements MetadataCallback {

	final Radio56028 radio;
	final AudioItem item;
	Radio56028$16(Radio56028 radio, AudioItem aitem) {
		super();
		this.radio = radio;
		this.item = aitem;
	}

	@Override
	public final void onMetadata(TrackMetadata e) {
		// Dismisses dialog 3 before showing the track info dialog 2.
		radio.removeDialog(3);
		radio.stopRefreshSpinner();
		radio.trackInfoTitle = item.title;
		if (e != null) {
			radio.trackInfoArtist = e.artist;
			radio.trackInfoAlbum = e.album;
			radio.trackInfoYear = e.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Always cleared because this info comes from file metadata rather than a stream.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
