/*
 * Turns the result of a metadata lookup for one captured item into the screen's track info state,
 * then opens the dialog. A failed lookup is routed to the error runnable, so an unreadable file
 * and an unopenable file look the same to the user.
 */
package com.mivorio.dev130378.app295281;

/**
 * Fills the track info fields from media metadata, or blanks them when none came back, then shows
 * dialog 2.
 */
final class Radio100682_TrackInfoMetadataCallback implements MetadataCallback {
	final Radio100682 radio;
	final AudioItem item;

	Radio100682_TrackInfoMetadataCallback(Radio100682 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Retrieved the media metadata for the item, so show it
		radio.removeDialog(3);
		// Clearing pendingTask marks the lookup as finished, so the screen no longer holds the
		// completed task.
		radio.pendingTask = null;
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
		// Every field is assigned now, so the dialog opens scrolled back to the top of this
		// track's info.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// pendingTrackItem is cleared only after every field that dialog 2 reads has been
		// assigned.
		radio.pendingTrackItem = null;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}

	/** A file that cannot be read gets the same title-only dialog as one that cannot be opened. */
	@Override
	public final void onError(String message, Throwable error) {
		// The fallback runs directly rather than being posted, on whatever thread delivered
		// onError.
		new Radio100682_TrackInfoErrorRunnable(radio, item).run();
	}
}
