package com.mivorio.dev130378.app295281;

/**
 * Fills the track info dialog from metadata, falling back to empty fields when none was found.
 */
final class Radio234219_TrackInfoMetadataCallback implements MetadataCallback {
	final Radio234219 this$0;
	final AudioItem val$item;

	Radio234219_TrackInfoMetadataCallback(Radio234219 radio234219, AudioItem audioitem)
	{
		this.this$0 = radio234219;
		this.val$item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata result)
	{
		// Dialog 3 is closed before dialog 2 opens with the new details.
		this.this$0.removeDialog(3);
		this.this$0.currentTask = null;
		this.this$0.trackInfoTitle = val$item.title;
		if (result != null)
		{
			this.this$0.trackInfoArtist = result.artist;
			this.this$0.trackInfoAlbum = result.album;
			this.this$0.trackInfoYear = result.year;
		} else
		{
			// Blank fields keep the previous track's details from showing.
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.pendingItem = null;
		this.this$0.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}

	@Override
	public final void onError(String message, Throwable error)
	{
		// A file that cannot be read shows only its title and description.
		new Radio234219_TrackInfoErrorRunnable(this.this$0, val$item).run();
	}
}
