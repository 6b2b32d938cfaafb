/*
 * Reads the result of a track's metadata lookup into the owner's track info fields, then swaps
 * dialog 3 for dialog 2 and logs the event. A failed lookup is handed to a runnable instead.
 */
package com.mivorio.dev130378.app295281;

final class MediaMetadataCallback implements MetadataCallback {
	final Radio234218 owner;
	final AudioItem item;
	MediaMetadataCallback(Radio234218 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onMetadata(
			TrackMetadata metadata) {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}

	@Override
	public final void onError(String message, Throwable error) {
		// A file that cannot be read shows only its title and description.
		new Radio234218_ErrorTrackInfoRunnable(owner, item).run();
	}
};
