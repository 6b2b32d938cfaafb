/*
 * Receives the metadata read for one AudioItem on behalf of Radio234219, writes title, artist,
 * album, year and description into its trackInfo fields and shows dialog 2. A null result blanks
 * the three metadata fields. A read error runs Radio234219_TrackInfoErrorRunnable directly, on the
 * same thread.
 */
package com.mivorio.dev130378.app295281;

/**
 * Fills the track info dialog from metadata, falling back to empty fields when none was found.
 */
final class Radio234219_TrackInfoMetadataCallback implements MetadataCallback {
	final Radio234219 owner;
	final AudioItem item;

	Radio234219_TrackInfoMetadataCallback(Radio234219 radio234219, AudioItem audioitem)
	{
		this.owner = radio234219;
		this.item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata result)
	{
		// Dialog 3 is closed before dialog 2 opens with the new details.
		this.owner.removeDialog(3);
		// currentTask is cleared right away, but pendingItem only after the fields are set, just
		// before the dialog is shown.
		this.owner.currentTask = null;
		this.owner.trackInfoTitle = item.title;
		if (result != null)
		{
			this.owner.trackInfoArtist = result.artist;
			this.owner.trackInfoAlbum = result.album;
			this.owner.trackInfoYear = result.year;
		} else
		{
			// Blank fields keep the previous track's details from showing.
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// The Shoutcast field is never filled from metadata; it is always blanked here.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.pendingItem = null;
		this.owner.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}

	@Override
	public final void onError(String message, Throwable error)
	{
		// A file that cannot be read shows only its title and description.
		new Radio234219_TrackInfoErrorRunnable(this.owner, item).run();
	}
}
