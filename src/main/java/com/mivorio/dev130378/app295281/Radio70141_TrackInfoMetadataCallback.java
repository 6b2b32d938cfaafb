/*
 * Receives the tags read from a stored audio file and shows them in the track info dialog. It
 * dismisses dialog 3, clears the running task, takes title and description from the item and
 * artist, album and year from the metadata, then opens dialog 2 and logs the event. A read failure
 * takes the same path as Radio70141_TrackInfoErrorRunnable.
 */
package com.mivorio.dev130378.app295281;

final class Radio70141_TrackInfoMetadataCallback implements MetadataCallback {
	final Radio70141 radio;
	final AudioItem item;

	Radio70141_TrackInfoMetadataCallback(Radio70141 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is dismissed before the track info dialog (2) is shown.
		this.radio.removeDialog(3);
		Radio70141.clearTrackInfoTask(this.radio);

		Radio70141 activity = this.radio;
		String title = this.item.title;
		activity.trackInfoTitle = title;

		// Without metadata, artist, album and year are blanked so values from a previous track do
		// not show.
		if (metadata != null) {
			this.radio.trackInfoArtist = metadata.artist;
			this.radio.trackInfoAlbum = metadata.album;
			this.radio.trackInfoYear = metadata.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		// Shoutcast info is always cleared, since this path handles stored media, not a stream.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio70141.resetTrackInfoScroll(this.radio);

		this.radio.showingTrackInfo = true;
		Radio70141.clearPendingItem(this.radio);
		this.radio.showDialog(2);

		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}

	/**
	 * The error runnable runs in place, on the thread that delivers the error, and is not posted;
	 * message and error go unused.
	 */
	@Override
	public final void onError(String message, Throwable error) {
		// A file that cannot be read shows only its title and description.
		new Radio70141_TrackInfoErrorRunnable(this.radio, this.item).run();
	}
}
