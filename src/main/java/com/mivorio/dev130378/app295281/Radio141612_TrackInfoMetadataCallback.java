/*
 * Turns the outcome of a metadata lookup for one captured item into the screen's track fields and
 * opens the dialog. A failed lookup goes to the error runnable, so both failure kinds end in the
 * same title-only view.
 */
package com.mivorio.dev130378.app295281;

/**
 * Fills the track fields from media metadata, or blanks them when none came back, then shows
 * dialog 2.
 */
final class Radio141612_TrackInfoMetadataCallback implements MetadataCallback {
	final Radio141612 radio;
	final AudioItem item;

	Radio141612_TrackInfoMetadataCallback(Radio141612 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Retrieved the media metadata for the item, so show it
		radio.removeDialog(3);
		// Clearing infoTask marks the lookup finished, so the screen no longer holds the completed
		// task.
		radio.infoTask = null;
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
		// Every field is assigned now, so the dialog opens scrolled back to the top of this
		// track's info.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// trackInfoItem is cleared only after every field dialog 2 reads has been assigned.
		radio.trackInfoItem = null;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}

	/** A file that cannot be read gets the same title-only dialog as one that cannot be opened. */
	@Override
	public final void onError(String message, Throwable error) {
		// The fallback runs directly instead of being posted, on the thread that delivered
		// onError.
		new Radio141612_TrackInfoErrorRunnable(radio, item).run();
	}
}
