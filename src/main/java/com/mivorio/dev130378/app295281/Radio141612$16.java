package com.mivorio.dev130378.app295281;

/**
 * Fills the track fields from media metadata, or blanks them when none came back, then shows
 * dialog 2.
 */
final class Radio141612$16 implements TrackMetadataListener {
	final Radio141612 radio;
	final AudioItem item;

	Radio141612$16(Radio141612 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata metadata) {
		// Retrieved the media metadata for the item, so show it
		radio.removeDialog(3);
		radio.clearTrackInfoViews();
		radio.trackTitle = item.title;
		if (metadata != null) {
			// We have metadata for the item
			radio.trackArtist = metadata.artist;
			radio.trackAlbum = metadata.album;
			radio.trackYear = metadata.year;
		} else {
			// Metadata not available
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		// The shoutcast field is always blanked here, since this path never has stream info.
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		// Views are updated only after every field is assigned, so no field from an earlier track
		// stays visible.
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.refreshTrackInfoDialog();
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
