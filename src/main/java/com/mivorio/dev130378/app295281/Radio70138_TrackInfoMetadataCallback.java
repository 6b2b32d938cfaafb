package com.mivorio.dev130378.app295281;

final class Radio70138_TrackInfoMetadataCallback implements MetadataCallback {
	final Radio70138 this$0;

	final AudioItem item;

	Radio70138_TrackInfoMetadataCallback(Radio70138 radio70138, AudioItem audioitem) {
		this$0 = radio70138;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata m) {
		// Dialog 3 is dismissed before dialog 2 is shown. When no metadata is available, artist,
		// album and year become empty strings rather than null.
		this$0.removeDialog(3);
		this$0.clearTrackInfoState();
		this$0.trackInfoTitle = item.title;
		if (m != null) {
			this$0.trackInfoArtist = m.artist;
			this$0.trackInfoAlbum = m.album;
			this$0.trackInfoYear = m.year;
		} else {		
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
		// The analytics label records that the track info came from media metadata.
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}

	@Override
	public final void onError(String message, Throwable error) {
		// A file that cannot be read shows only its title and description.
		new Radio70138_TrackInfoErrorRunnable(this$0, item).run();
	}
}
