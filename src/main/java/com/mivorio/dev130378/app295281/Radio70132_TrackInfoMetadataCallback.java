/*
 * Turns a metadata result for one audio item into Radio70132's track-info dialog. Both outcomes
 * end in dialog 2: onMetadata fills the fields from the item and the metadata, while onError runs
 * Radio70132_TrackInfoErrorRunnable directly, which fills them from the item alone. The pending
 * task and item are cleared on both paths, so no stale request is left on the activity.
 */
package com.mivorio.dev130378.app295281;

final class Radio70132_TrackInfoMetadataCallback implements MetadataCallback {
	final Radio70132 radio;
	final AudioItem item;

	Radio70132_TrackInfoMetadataCallback(Radio70132 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Closes dialog 3 before showing the track info in dialog 2.
		radio.removeDialog(3);
		
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		// Without metadata the fields are set to empty strings rather than left null, so binding
		// gets text values.
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Cleared because this path shows media metadata, not stream info.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// Cleared just before the dialog opens; the error path clears it before filling the
		// fields.
		radio.trackInfoItem = null;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}

	@Override
	public final void onError(String message, Throwable error) {
		// The tags could not be read: the dialog shows the item's own title and description.
		new Radio70132_TrackInfoErrorRunnable(radio, item).run();
	}
}
