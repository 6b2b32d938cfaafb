package com.mivorio.dev130378.app295281;

final class Radio56022$16 implements MetadataCallback {
	final Radio56022 owner;
	final AudioItem item;

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		// Dialog 3 is closed before dialog 2 is shown with the track info.
		owner.removeDialog(3);
		Radio56022.access$5200(owner);
		owner.trackInfoTitle = item.title;
		// Without metadata the artist, album and year are cleared so values from an earlier track
		// are not shown.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio56022.access$5000(owner);
		owner.showingTrackInfo = true;
		Radio56022.access$5400(owner);
		owner.showDialog(2);
		// The label records that the info came from the loaded metadata.
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}


	Radio56022$16(Radio56022 radio56022, AudioItem audioitem) {
		owner = radio56022;
		item = audioitem;
	}
}
