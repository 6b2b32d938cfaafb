package com.mivorio.dev130378.app295281;

/**
 * Fills the track info fields from stream metadata and opens the track info dialog.
 */
final class Radio70129_MetadataCallback implements MetadataCallback {

	private final Radio70129 radio;
	private final AudioItem item;
	
	Radio70129_MetadataCallback(Radio70129 radio, AudioItem item) {
		this.radio = radio;
 		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		// Dialog 3 is the "get track info" progress dialog:
		radio.removeDialog(3);
		
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		
		boolean hasTrackMetadata = (trackMetadata != null);
		// Missing metadata leaves artist, album and year empty rather than null.
		radio.trackInfoArtist = (hasTrackMetadata) ? trackMetadata.artist : "";
		radio.trackInfoAlbum = (hasTrackMetadata) ? trackMetadata.album : "";
		radio.trackInfoYear = (hasTrackMetadata) ? trackMetadata.year : "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		// Fields must be filled before the share item and dialog are refreshed, since both read
		// them.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.trackInfoItem = null;
		
		// Dialog 2 is the track info dialog:
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}

	@Override
	public final void onError(String message, Throwable error) {
		// The tags could not be read: the dialog shows the item's own title and description.
		new Radio70129_ErrorCallback(radio, item).run();
	}
}
