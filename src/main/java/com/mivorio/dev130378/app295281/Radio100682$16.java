package com.mivorio.dev130378.app295281;

/**
 * Fills the track info fields from media metadata, or blanks them when none came back, then shows
 * dialog 2.
 */
final class Radio100682$16 implements TrackMetadataListener {
	final Radio100682 radio;
	final AudioItem item;

	Radio100682$16(Radio100682 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata metadata) {
		// Retrieved the media metadata for the item, so show it
		radio.removeDialog(3);
		radio.clearTrackInfoViews();
		radio.trackInfoTitle = item.title;
		if (metadata != null) {
			// We have metadata for the item
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else {
			// Metadata not available
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The shoutcast field is always blanked here, since this path never has stream info.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Views are updated only after every field is assigned, so no field from an earlier track
		// stays visible.
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.refreshTrackInfoDialog();
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
