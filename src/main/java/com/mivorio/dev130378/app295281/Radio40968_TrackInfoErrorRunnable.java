/*
 * Fills Radio40968's track-info fields without metadata. metadataTask and pendingItem are nulled
 * before any field is written, artist, album, year and shoutcast are blanked, and trackInfoScrollY
 * goes back to 0. showingTrackInfo is set before showDialog(2), so it is already true when that
 * call runs.
 */
package com.mivorio.dev130378.app295281;

final class Radio40968_TrackInfoErrorRunnable implements Runnable {
	final Radio40968 owner;
	final AudioItem item;
	Radio40968_TrackInfoErrorRunnable(final Radio40968 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows the dialog with only the item's title and description when reading the track
		// fails.
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
    	owner.showDialog(2);
    	// The event label marks this path apart from the metadata path in analytics.
    	Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
