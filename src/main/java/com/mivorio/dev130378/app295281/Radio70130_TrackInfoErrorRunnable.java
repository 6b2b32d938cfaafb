/*
 * Title-only fallback for Radio70130: it drops the progress dialog and the pending task, replaces
 * every track-info field so nothing from an earlier track remains, marks the dialog as showing,
 * opens dialog 2 and logs the error label.
 */
package com.mivorio.dev130378.app295281;

// Shows the track info dialog with only the item's own title and description.
class Radio70130_TrackInfoErrorRunnable implements Runnable {

	private final Radio70130 owner;
private final AudioItem item;
	
	Radio70130_TrackInfoErrorRunnable(Radio70130 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		owner.contextTask = null;
		// The pending lookup is forgotten before the fields are set.
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
