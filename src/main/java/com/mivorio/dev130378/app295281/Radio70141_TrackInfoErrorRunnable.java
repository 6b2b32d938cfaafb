/*
 * Shows the track info dialog for an item whose media could not be read, filling only title and
 * description into the activity's track info fields and opening dialog 2.
 */
package com.mivorio.dev130378.app295281;

final class Radio70141_TrackInfoErrorRunnable implements Runnable {
	final Radio70141 radio;
	final AudioItem item;

	Radio70141_TrackInfoErrorRunnable(Radio70141 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Failure path: the track info dialog still opens, with title and description only.
		this.radio.removeDialog(3);
		Radio70141.clearTrackInfoTask(this.radio);
		Radio70141.clearPendingItem(this.radio);

		Radio70141 activity = this.radio;
		String title = this.item.title;
		activity.trackInfoTitle = title;

		// Blanked so that artist, album, year and Shoutcast text left over from an earlier track
		// do not appear.
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";

		this.radio.trackInfoDescription = this.item.description;
		Radio70141.resetTrackInfoScroll(this.radio);

		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);

		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
