/*
 * Shows track info built only from the item's title and description. It closes dialog 3, clears
 * the pending lookup on the activity, blanks the artist, album, year and Shoutcast fields, opens
 * dialog 2 and logs an analytics event.
 */
package com.mivorio.dev130378.app295281;

final class TrackInfoFallbackTask implements Runnable {
	final Radio243295 radio;
	final AudioItem item;
    
	TrackInfoFallbackTask(Radio243295 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// The lookup is forgotten, so it is neither cancelled later nor repeated after a restore.
		radio.infoTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The scroll position is reset so the dialog opens at the top instead of at an offset kept
		// from a previous item.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
