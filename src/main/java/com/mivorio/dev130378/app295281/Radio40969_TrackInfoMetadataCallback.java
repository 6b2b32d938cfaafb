/*
 * Receives the metadata read for one item on behalf of Radio40969. It copies the item's title and
 * description and the metadata's artist, album and year into the screen's track-info fields, then
 * replaces dialog 3 with dialog 2. Read failures go to the error runnable, so the dialog still
 * opens.
 */
package com.mivorio.dev130378.app295281;

final class Radio40969_TrackInfoMetadataCallback implements MetadataCallback {
	
	final Radio40969		radio;
	final AudioItem 			audioItem;

	Radio40969_TrackInfoMetadataCallback(Radio40969 radio, AudioItem audioitem) {
		this.radio = radio;
		audioItem = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
		// Dialog 3 is dismissed before dialog 2 is shown with the gathered track info.
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoTitle = audioItem.title;
		// A null result clears the three metadata fields instead of keeping values from an earlier
		// item.
		if (trackmetadata != null) {
			radio.trackInfoArtist = trackmetadata.artist;
			radio.trackInfoAlbum = trackmetadata.album;
			radio.trackInfoYear = trackmetadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingTrackInfoItem = null;
		radio.showDialog(2);
		// The label records that the info came from media metadata.
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}

	@Override
	public final void onError(String message, Throwable error) {
		// A file that cannot be read shows only its title and description.
		new Radio40969_TrackInfoErrorRunnable(radio, audioItem).run();
	}
}
