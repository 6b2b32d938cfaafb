/*
 * Turns the result of a metadata lookup for one audio item into the track-info fields of
 * Radio243295 and then shows dialog 2. A lookup error goes to TrackInfoFallbackTask, which runs at
 * once on the calling thread.
 */
package com.mivorio.dev130378.app295281;

/**
 * Fills the track info fields from metadata, or with empty strings when there is none, and swaps
 * dialog 3 for dialog 2.
 */
final class Radio243295_TrackInfoMetadataCallback implements MetadataCallback {
	final Radio243295 radio;
	final AudioItem item;
    
	Radio243295_TrackInfoMetadataCallback(Radio243295 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		radio.removeDialog(3);
		// The lookup is done, so a later cancel no longer reaches it.
		radio.infoTask = null;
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
		// The shoutcast section is always blank on this path; only title, artist, album, year and
		// description are filled.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// pendingItem is cleared just before dialog 2 opens.
		radio.pendingItem = null;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}

	@Override
	public final void onError(String message, Throwable error) {
		// A file that cannot be read shows only its title and description.
		new TrackInfoFallbackTask(radio, item).run();
	}
}
