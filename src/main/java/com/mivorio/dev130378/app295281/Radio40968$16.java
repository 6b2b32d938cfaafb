package com.mivorio.dev130378.app295281;

final class TrackMetadataCallback implements MetadataCallback {
	final Radio40968 owner;
	final AudioItem item;
	
	TrackMetadataCallback (final Radio40968 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(final TrackMetadata metadata) {
		// Closes dialog 3 before dialog 2 shows the collected track info.
		owner.removeDialog(3);
		Radio40968.access$5200(owner);
		owner.trackInfoTitle = item.title;
		// A null metadata result still shows the dialog, with empty artist, album and year.
		if (metadata!= null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast text is cleared because this data comes from media metadata, not a stream.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
        Radio40968.access$5000(owner);
		owner.showingTrackInfo = true;
		Radio40968.access$5400(owner);
    	owner.showDialog(2);
    	Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
