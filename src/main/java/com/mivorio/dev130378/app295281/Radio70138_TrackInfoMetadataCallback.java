/*
 * Receives the media-metadata result for one AudioItem and writes it into the owning Radio70138's
 * track-info fields before showing dialog 2. onMetadata always takes the title and description
 * from the item, and takes artist, album and year from the metadata when it exists. onError hands
 * the same owner and item to Radio70138_TrackInfoErrorRunnable and runs it at once on the calling
 * thread. Both outcomes end with dialog 3 removed and dialog 2 shown.
 */
package com.mivorio.dev130378.app295281;

final class Radio70138_TrackInfoMetadataCallback implements MetadataCallback {
	final Radio70138 owner;

	final AudioItem item;

	Radio70138_TrackInfoMetadataCallback(Radio70138 radio70138, AudioItem audioitem) {
		owner = radio70138;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata m) {
		// Dialog 3 is dismissed before dialog 2 is shown. When no metadata is available, artist,
		// album and year become empty strings rather than null.
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		// The title and description come from the playlist item in both branches. The metadata
		// supplies only artist, album and year.
		owner.trackInfoTitle = item.title;
		if (m != null) {
			owner.trackInfoArtist = m.artist;
			owner.trackInfoAlbum = m.album;
			owner.trackInfoYear = m.year;
		} else {		
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Stream details never come from media metadata, so the shoutcast field is always blank on
		// this path.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
		// The analytics label records that the track info came from media metadata.
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}

	@Override
	public final void onError(String message, Throwable error) {
		// A file that cannot be read shows only its title and description.
		new Radio70138_TrackInfoErrorRunnable(owner, item).run();
	}
}
