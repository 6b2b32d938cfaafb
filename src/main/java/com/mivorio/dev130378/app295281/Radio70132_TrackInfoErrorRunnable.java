/*
 * Run directly by Radio70132_TrackInfoMetadataCallback.onError, so a failed tag read ends in the
 * same dialog 2 as a successful one. It forgets the pending task and item first, replaces all
 * track-info fields so nothing from an earlier track remains, resets the scroll offset, and logs a
 * label distinct from the success path.
 */
package com.mivorio.dev130378.app295281;

final class Radio70132_TrackInfoErrorRunnable implements Runnable {
	final Radio70132 radio;
	final AudioItem item;

	Radio70132_TrackInfoErrorRunnable(Radio70132 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Failure path: the track info shows only the item's title and description, and every
		// metadata field is blank.
		radio.removeDialog(3);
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
		radio.showDialog(2);
		// The event label marks that the info came from the error path.
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
