package com.mivorio.dev130378.app295281;

// Fills the track info dialog from the retrieved metadata and shows it.
class MetadataCallbackListener implements MetadataCallback {

	private final Radio70130 owner;
private final AudioItem item;
	
	MetadataCallbackListener(Radio70130 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is dismissed before dialog 2, the track info dialog, is shown.
		owner.removeDialog(3);
		owner.contextTask = null;
		
		owner.trackInfoTitle = item.title;
		// When metadata is null the artist, album and year are blanked, so no earlier track's
		// values stay.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared because this path has no stream info.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}

	@Override
	public void onError(String message, Throwable error) {
		// The tags could not be read: the dialog shows the item's own title and description.
		new Radio70130_TrackInfoErrorRunnable(owner, item).run();
	}
}
