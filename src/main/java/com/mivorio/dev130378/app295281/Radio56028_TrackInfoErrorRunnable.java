/*
 * Runnable that Radio56028_TrackInfoMetadataCallback.onError runs directly when an item's tags
 * cannot be read. It clears the owner's pending task and item, fills the track info fields from
 * the item alone, and switches from dialog 3 to dialog 2.
 */
package com.mivorio.dev130378.app295281;

final class Radio56028_TrackInfoErrorRunnable implements java.lang.Runnable {

	final Radio56028 radio;
	final AudioItem item;

	Radio56028_TrackInfoErrorRunnable(Radio56028 radio, AudioItem aitem) {
		super();
		this.radio = radio;
		this.item = aitem;
	}

	@Override
	public final void run() {
		// Fallback when the file descriptor could not be opened: shows only the item's own title
		// and description, with the other fields emptied.
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
