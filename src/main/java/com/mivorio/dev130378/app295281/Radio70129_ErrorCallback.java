/*
 * Closes the track-info progress dialog and opens the track info dialog with only the item's title
 * and description, blanking artist, album, year and Shoutcast fields, then logs an analytics
 * event.
 */
package com.mivorio.dev130378.app295281;

final class Radio70129_ErrorCallback implements Runnable {
	private final Radio70129 radio;
	private final AudioItem item;
	
	Radio70129_ErrorCallback(Radio70129 radio, AudioItem item) {
		this.radio = radio;
 		this.item = item;		
	}
	
	@Override
	public final void run() {
		// Dialog 3 is the "get track info" progress dialog:
		radio.removeDialog(3);
		// Clearing the task and item here means no lookup is left recorded as pending on the
		// activity.
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// Dialog 2 is the track info dialog:
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
