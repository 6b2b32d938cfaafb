/*
 * Completion callback for reading one audio item's metadata on behalf of Radio70133. A result,
 * even a null one, fills the track-info fields, clears trackInfoTask and pendingTrack and opens
 * dialog 2; an error falls back to Radio70133_TrackInfoErrorRunnable.
 */
package com.mivorio.dev130378.app295281;

final class Radio70133_TrackInfoMetadataCallback implements MetadataCallback {
	final Radio70133 radio;
	final AudioItem audioItem;
	
	Radio70133_TrackInfoMetadataCallback(Radio70133 radio, final AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is removed before the track info is filled in and dialog 2 is shown.
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoTitle = audioItem.title;
		// A null result still opens the dialog; the tag fields are blanked so an earlier track's
		// values do not carry over.
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;

		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingTrack = null;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}

	/** A file that cannot be read gets the same title-only dialog as one that cannot be opened. */
	@Override
	public final void onError(String message, Throwable error) {
		new Radio70133_TrackInfoErrorRunnable(radio, audioItem).run();
	}
}
