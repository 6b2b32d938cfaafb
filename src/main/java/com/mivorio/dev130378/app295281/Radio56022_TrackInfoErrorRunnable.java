/*
 * Fallback for Radio56022 when an item's metadata cannot be read. It ends the fetch, fills the
 * track-info fields from the item's own title and description, and opens dialog 2 after removing
 * dialog 3.
 */
package com.mivorio.dev130378.app295281;

final class Radio56022_TrackInfoErrorRunnable implements Runnable {
	final Radio56022 owner;
	final AudioItem item;

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.infoTask = null;
		// Unlike the metadata callback, this clears the pending item before the fields are filled in.
		owner.pendingItem = null;

		owner.trackInfoTitle = item.title;
		// Only the title and description of the item are known on this path, so the other fields
		// are cleared.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		// This analytics label keeps the failure path apart from the metadata path.
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}


	Radio56022_TrackInfoErrorRunnable(Radio56022 radio56022, AudioItem audioitem) {
		owner = radio56022;
		item = audioitem;
	}
}
