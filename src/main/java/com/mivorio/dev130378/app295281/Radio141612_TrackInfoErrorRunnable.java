/*
 * Clears the screen's infoTask and trackInfoItem so no fetch stays marked pending, and resets the
 * dialog scroll to the top. It then marks the dialog as showing and logs the error path
 * separately.
 */
package com.mivorio.dev130378.app295281;

/**
 * Shows dialog 2 with only the item's title and description, the other fields blank.
 */
final class Radio141612_TrackInfoErrorRunnable implements Runnable {
	final Radio141612 radio;
	final AudioItem item;

	Radio141612_TrackInfoErrorRunnable(Radio141612 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Removing dialog 3 first leaves dialog 2 as the only one of the two on screen.
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.trackInfoItem = null;
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		// The event label tells this path apart from the metadata path in analytics.
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
