/*
 * Fills the Radio40969 screen's track-info fields from the item alone when its metadata cannot be
 * read. It clears the running task and the pending item, then opens dialog 2 after removing dialog
 * 3.
 */
package com.mivorio.dev130378.app295281;

final class Radio40969_TrackInfoErrorRunnable implements Runnable {

	final Radio40969	radio;
	final AudioItem 	audioItem;

	Radio40969_TrackInfoErrorRunnable(Radio40969 radio, AudioItem audioitem) {
		this.radio = radio;
		audioItem = audioitem;
	}

	@Override
	public final void run() {
		// Fallback when metadata cannot be read: shows only the item's own title and description.
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackInfoItem = null;
		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		// A zero offset makes the dialog open at the top of its text.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		// The label records the file-descriptor error path.
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
