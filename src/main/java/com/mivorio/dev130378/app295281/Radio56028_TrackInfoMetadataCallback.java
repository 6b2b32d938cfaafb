/*
 * Receives one item's tags for Radio56028 and shows them. onMetadata clears the pending task and
 * fills the title and description from the item, and the artist, album and year from the metadata,
 * or empty strings if it is null. It then clears the pending item and opens dialog 2. onError
 * falls back to the error runnable.
 */
package com.mivorio.dev130378.app295281;

final class Radio56028_TrackInfoMetadataCallback implements MetadataCallback {

	final Radio56028 radio;
	final AudioItem item;
	Radio56028_TrackInfoMetadataCallback(Radio56028 radio, AudioItem aitem) {
		super();
		this.radio = radio;
		this.item = aitem;
	}

	@Override
	public final void onMetadata(TrackMetadata e) {
		// Dismisses dialog 3 before showing the track info dialog 2.
		radio.removeDialog(3);
		radio.pendingTask = null;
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
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// Cleared after the fields are written; the error runnable clears it before them.
		radio.pendingItem = null;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}

	@Override
	public final void onError(String message, Throwable error) {
		// The tags could not be read: the dialog shows the item's own title and description.
		new Radio56028_TrackInfoErrorRunnable(radio, item).run();
	}
}
