/*
 * Runs on the metadata callback's error path for Radio234219. It clears currentTask and
 * pendingItem, keeps only the item's title and description, resets trackInfoScrollY to 0 and shows
 * dialog 2.
 */
package com.mivorio.dev130378.app295281;

/**
 * Shows the track info dialog with only the item's own title and description when metadata could
 * not be read.
 */
final class Radio234219_TrackInfoErrorRunnable implements Runnable {
	final Radio234219 owner;
	final AudioItem item;

	Radio234219_TrackInfoErrorRunnable(Radio234219 radio234219, AudioItem audioitem)
	{
		this.owner = radio234219;
		this.item = audioitem;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 first, then clears all metadata fields so nothing from an earlier track
		// remains.
		this.owner.removeDialog(3);
		// This owner tracks the running lookup in currentTask rather than in a pendingTask field.
		this.owner.currentTask = null;
		this.owner.pendingItem = null;
		this.owner.trackInfoTitle = item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		// A scroll offset of 0 starts the dialog at the top.
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
