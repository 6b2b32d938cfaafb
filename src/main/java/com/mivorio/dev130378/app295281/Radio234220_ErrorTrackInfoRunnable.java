/*
 * Clears dialog 3 and the pending timeout, releases the retriever, copies the item's title and
 * location into the activity's track fields with the others blanked, formats them, flags
 * readiness, opens dialog 2 and logs an analytics event.
 */
package com.mivorio.dev130378.app295281;

/**
 * Fallback when metadata cannot be read: shows title and location only with the other fields
 * empty.
 */
final class Radio234220_ErrorTrackInfoRunnable
	implements Runnable {
	private final Radio234220 activity;
	private final AudioItem item;
	Radio234220_ErrorTrackInfoRunnable(Radio234220 radio, AudioItem thisItem) {
		activity = radio;
		item = thisItem;
	}
	@Override public final void run() {
		activity.removeDialog(3);
		activity.cancelTrackInfoTimeout();
		// Released before showing the dialog, as on the metadata path.
		activity.releaseMetadataRetriever();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackComment = "";
		activity.trackLocation = item.location;
		activity.formatTrackInfo();
		// Set only after formatTrackInfo has run, so the flag turns true once the formatted fields
		// exist.
		activity.trackInfoReady = true;
		activity.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
