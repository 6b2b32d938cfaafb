/*
 * Turns the metadata read for one audio item into the Radio40968 screen's track-info fields, then
 * swaps dialog 3 for dialog 2 and logs the event. A read failure goes to the error runnable with
 * the same owner and item, so the info dialog still opens with partial data.
 */
package com.mivorio.dev130378.app295281;

final class Radio40968_TrackMetadataCallback implements MetadataCallback {
	final Radio40968 owner;
	final AudioItem item;
	
	Radio40968_TrackMetadataCallback (final Radio40968 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		// Closes dialog 3 before dialog 2 shows the collected track info.
		owner.removeDialog(3);
		// The finished fetch is no longer tracked, so nothing later tries to cancel it.
		owner.metadataTask = null;
		owner.trackInfoTitle = item.title;
		// A null metadata result still shows the dialog, with empty artist, album and year.
		if (metadata!= null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast text is cleared because this data comes from media metadata, not a stream.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
    	owner.showDialog(2);
    	Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}

	@Override
	public final void onError(final String message, final Throwable error) {
		// A file that cannot be read shows only its title and description.
		new Radio40968_TrackInfoErrorRunnable(owner, item).run();
	}
}
