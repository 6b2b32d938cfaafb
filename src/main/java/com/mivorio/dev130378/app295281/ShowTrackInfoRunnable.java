/*
 * Shows the track-info dialog for one audio item on the radio: it clears pending lookup state,
 * fills title and description from the item, and logs an analytics event.
 */
package com.mivorio.dev130378.app295281;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio70131 radio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Radio70131 aRadio, AudioItem aItem) {
		radio = aRadio;
		item = aItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// Every field not taken from the item is reset beforehand, so showDialog never shows
		// details from a previous track.
		radio.showDialog(2);
		Analytics.logEvent("Radio",
			"Show Track Info", "Error (AssetFileDescriptor)");
	}
}
