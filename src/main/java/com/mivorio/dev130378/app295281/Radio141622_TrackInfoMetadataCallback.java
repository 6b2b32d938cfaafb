/*
 * Turns a metadata lookup result into Radio141622's track-info fields and opens dialog 2; a failed
 * lookup goes to TrackInfoFallback instead. Title and description always come from the item, and
 * artist, album and year come from the metadata. The loader reference and the pending item are
 * cleared so no fetch stays attached.
 */
package com.mivorio.dev130378.app295281;

final class Radio141622_TrackInfoMetadataCallback implements MetadataCallback {

	private final AudioItem item;
	private final Radio141622 owner;

	Radio141622_TrackInfoMetadataCallback(Radio141622 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is dismissed before the info dialog 2 is shown.
		owner.removeDialog(3);
		owner.infoLoader = null;
		owner.trackInfoTitle = item.title;
		// Missing metadata leaves artist, album and year empty but still shows the dialog with
		// title and description.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always emptied on this path so stream details from an earlier item do not carry over.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Resetting the offset to 0 opens the dialog at its top for the new item.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}

	/** The file could not be read: only the item's own title and description are shown. */
	@Override
	public final void onError(String message, Throwable error) {
		new TrackInfoFallback(owner, item).run();
	}
}
