package com.mivorio.dev130378.app295281;

/**
 * Fills the track info dialog from metadata, falling back to empty fields when none was found.
 */
final class Radio234219$16 implements MetadataCallback {
	final Radio234219 this$0;
	final AudioItem val$item;

	Radio234219$16(Radio234219 radio234219, AudioItem audioitem)
	{
		this.this$0 = radio234219;
		this.val$item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata result)
	{
		// Dialog 3 is closed before dialog 2 opens with the new details.
		this.this$0.removeDialog(3);
		Radio234219.resetTrackInfoDialog(this.this$0);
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
		Radio234219.prepareTrackInfoDialog(this.this$0);
		this.this$0.showingTrackInfo = true;
		Radio234219.updateTrackInfoDialog(this.this$0);
		this.this$0.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
