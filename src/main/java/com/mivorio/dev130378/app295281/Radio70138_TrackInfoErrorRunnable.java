/*
 * Shows track info for one AudioItem when its metadata cannot be read. It removes the owner's
 * dialog 3 and fills the owner's track-info fields from the item's title and description, with
 * every other field blank. It then marks the info as showing, shows dialog 2 and logs an analytics
 * event.
 */
package com.mivorio.dev130378.app295281;

final class Radio70138_TrackInfoErrorRunnable implements Runnable {
	final Radio70138 owner;

	final AudioItem item;

	Radio70138_TrackInfoErrorRunnable(final Radio70138 radio70138, final AudioItem audioitem) {
		owner = radio70138;
		item = audioitem;
	}

	@Override
	public final void run() {
		// This is the fallback when the asset file cannot be read: only the item's title and
		// description are shown, and the analytics label records the failure source.
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		// Empty strings replace whatever an earlier track left in these fields, so only the title
		// and description sections have text to show.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
