/*
 * Turns the metadata read for one item into Radio56022's track-info fields and opens the info
 * dialog in place of the progress dialog. A read failure is handed to the error runnable with the
 * same owner and item.
 */
package com.mivorio.dev130378.app295281;

final class Radio56022_TrackInfoMetadataCallback implements MetadataCallback {
	final Radio56022 owner;
	final AudioItem item;

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is closed before dialog 2 is shown with the track info.
		owner.removeDialog(3);
		// infoTask is cleared because the fetch has completed.
		owner.infoTask = null;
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
		// The shoutcast field is always emptied here, whatever the metadata holds.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// The pending item is cleared only after every field is set, just before the dialog opens.
		owner.pendingItem = null;
		owner.showDialog(2);
		// The label records that the info came from the loaded metadata.
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}

	@Override
	public final void onError(String message, Throwable error) {
		// A file that cannot be read shows only its title and description.
		new Radio56022_TrackInfoErrorRunnable(owner, item).run();
	}


	Radio56022_TrackInfoMetadataCallback(Radio56022 radio56022, AudioItem audioitem) {
		owner = radio56022;
		item = audioitem;
	}
}
