/*
 * Title-only fallback for Radio70133, run directly by
 * Radio70133_TrackInfoMetadataCallback.onError. It fills the track-info fields from the item with
 * every tag blank, marks the dialog as showing, opens dialog 2 and logs an error label.
 */
package com.mivorio.dev130378.app295281;

final class Radio70133_TrackInfoErrorRunnable implements Runnable {
	final Radio70133 radio;
	final AudioItem audioItem;
	
	Radio70133_TrackInfoErrorRunnable(Radio70133 radio, final AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		// Fallback that shows only the item's own title and description when the file descriptor
		// could not be read.
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		// The pending track is cleared here, before the fields are set, unlike the metadata path, which
		// clears it after filling them.
		radio.pendingTrack = null;
		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		// This label differs from the MediaMetadata label of the success path, so the two outcomes
		// can be told apart.
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
