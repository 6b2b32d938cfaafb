/*
 * Clears the screen's pending task and item so nothing is left waiting, and resets the scroll to
 * the top. It then marks the dialog as showing and logs the error path under its own label.
 */
package com.mivorio.dev130378.app295281;

/**
 * Shows dialog 2 with only the item's title and description, the other fields blank.
 */
final class Radio100682_TrackInfoErrorRunnable implements Runnable {
	final Radio100682 radio;
	final AudioItem item;

	Radio100682_TrackInfoErrorRunnable(Radio100682 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Removing dialog 3 first leaves dialog 2 as the only one of the two on screen.
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		// The event label tells this path apart from the metadata path in analytics.
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
