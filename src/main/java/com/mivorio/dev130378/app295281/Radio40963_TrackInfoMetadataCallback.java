/*
 * Per-item callback whose two exits both end in dialog 2. onMetadata fills the fields itself and
 * logs "MediaMetadata", while onError runs Radio40963_TrackInfoErrorRunnable synchronously with
 * the same item. pendingLoad is nulled first, and pendingItem only after every field and
 * showingTrackInfo are set, just before showDialog(2).
 */
package com.mivorio.dev130378.app295281;

/**
 * Fills the track info from media metadata and shows dialog 2 after closing dialog 3. Without
 * metadata, artist, album and year are set to empty strings so no value is left from a previous
 * track.
 */
final class Radio40963_TrackInfoMetadataCallback implements MetadataCallback {
	final Radio40963 outer;
	final AudioItem item;

	Radio40963_TrackInfoMetadataCallback(Radio40963 radio40963, AudioItem item) {
		outer = radio40963;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata meta) {
		outer.removeDialog(3);
		outer.pendingLoad = null;
		outer.trackInfoTitle = item.title;
		if (meta != null) {
			outer.trackInfoArtist = meta.artist;
			outer.trackInfoAlbum = meta.album;
			outer.trackInfoYear = meta.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// trackInfoShoutcast is blanked whatever the result holds.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingItem = null;
		outer.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}

	@Override
	public final void onError(String message, Throwable error) {
		// A file that cannot be read shows only its title and description.
		new Radio40963_TrackInfoErrorRunnable(outer, item).run();
	}
}
