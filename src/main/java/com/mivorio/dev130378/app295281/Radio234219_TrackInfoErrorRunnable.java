package com.mivorio.dev130378.app295281;

/**
 * Shows the track info dialog with only the item's own title and description when metadata could
 * not be read.
 */
final class Radio234219_TrackInfoErrorRunnable implements Runnable {
	final Radio234219 this$0;
	final AudioItem val$item;

	Radio234219_TrackInfoErrorRunnable(Radio234219 radio234219, AudioItem audioitem)
	{
		this.this$0 = radio234219;
		this.val$item = audioitem;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 first, then clears all metadata fields so nothing from an earlier track
		// remains.
		this.this$0.removeDialog(3);
		this.this$0.currentTask = null;
		this.this$0.pendingItem = null;
		this.this$0.trackInfoTitle = val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
