/*
 * Called directly from Radio40963_TrackInfoMetadataCallback.onError. It nulls pendingLoad and
 * pendingItem before writing the fields, blanks artist, album, year and shoutcast, resets
 * trackInfoScrollY to 0 and logs the "Error (AssetFileDescriptor)" label after showDialog(2).
 */
package com.mivorio.dev130378.app295281;

/**
 * Shows the track info dialog with only the item's title and description when reading metadata
 * fails, after closing dialog 3.
 */
final class Radio40963_TrackInfoErrorRunnable implements java.lang.Runnable {
	final Radio40963 outer;
	final AudioItem item;

	Radio40963_TrackInfoErrorRunnable(Radio40963 radio40963, AudioItem item) {
		outer = radio40963;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.pendingLoad = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
