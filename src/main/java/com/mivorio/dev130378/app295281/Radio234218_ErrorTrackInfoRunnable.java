/*
 * Radio234218's fallback when metadata cannot be read. It drops pendingTask and pendingItem and
 * blanks artist, album, year and the Shoutcast field. It keeps the item's title and description,
 * resets the scroll to 0 and shows dialog 2.
 */
package com.mivorio.dev130378.app295281;

final class Radio234218_ErrorTrackInfoRunnable implements Runnable {
	final Radio234218 owner;
	final AudioItem item;
	Radio234218_ErrorTrackInfoRunnable(Radio234218 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	public final void run() {
		// Fallback when metadata cannot be read: show dialog 2 with only the item's own title and
		// description.
		owner.removeDialog(3);
		owner.pendingTask = null;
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
		// The AssetFileDescriptor error label marks this fallback in the logged event.
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
		
	}
};
