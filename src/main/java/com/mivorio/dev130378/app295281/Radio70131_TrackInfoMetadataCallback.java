/*
 * Receives the metadata read for one audio item and turns it into Radio70131's track-info dialog.
 * onMetadata fills the shared trackInfo fields from the item and the metadata, clears
 * trackInfoTask and pendingTrackInfoItem, and opens dialog 2 with the scroll offset reset; onError
 * runs ShowTrackInfoRunnable directly instead of posting it.
 */
package com.mivorio.dev130378.app295281;

final class Radio70131_TrackInfoMetadataCallback implements MetadataCallback {
	final Radio70131 radio;
	final AudioItem item;
	
	Radio70131_TrackInfoMetadataCallback(Radio70131 aRadio, AudioItem aItem) {
		radio = aRadio;
		item = aItem;
	}

	@Override
	public final void onMetadata(final TrackMetadata md) {			
		// Closes dialog 3 before dialog 2 opens, so the two are never shown at once.
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		// Null metadata still opens the dialog, with blank artist, album and year.
		if (md != null) {
			radio.trackInfoArtist = md.artist;
			radio.trackInfoAlbum = md.album;
			radio.trackInfoYear = md.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Shoutcast text is always cleared, since it cannot come from file metadata.
		radio.trackInfoShoutcast = "";					

		radio.trackInfoDescription = item.description;
		// Zero opens the new track's info at its top.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// Cleared only after all fields are set, just before dialog 2 opens.
		radio.pendingTrackInfoItem = null;
		radio.showDialog(2);
		Analytics.logEvent("Radio",
			"Show Track Info", "MediaMetadata");
	}

	@Override
	public final void onError(final String message, final Throwable error) {
		// The tags could not be read: the dialog shows the item's own title and description.
		new ShowTrackInfoRunnable(radio, item).run();
	}
}
