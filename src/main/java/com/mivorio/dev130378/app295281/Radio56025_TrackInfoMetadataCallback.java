/*
 * Receives the result of reading one item's tags and turns it into the owner's track info display.
 * On success it fills the title and description from the item and the artist, album and year from
 * the metadata, then closes dialog 3 and opens dialog 2. On failure it runs the error runnable
 * directly on the calling thread, so the same dialog switch happens with blank tag fields.
 */
package com.mivorio.dev130378.app295281;

final class Radio56025_TrackInfoMetadataCallback implements MetadataCallback
{
	final Radio56025 owner;
	final AudioItem item;

	Radio56025_TrackInfoMetadataCallback(Radio56025 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		owner.removeDialog(3);
		// The finished task is dropped from the owner.
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// Null metadata sets artist, album and year to empty strings, so values from an earlier
		// item are not shown.
		if (metadata != null)
		{
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// Here the pending item is cleared after the scroll position; in Radio56025_TrackInfoErrorRunnable it is
		// cleared before the fields are filled.
		owner.pendingAudioItem = null;
		owner.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}

	@Override
	public final void onError(String message, Throwable error)
	{
		// A file that cannot be read shows only its title and description.
		new Radio56025_TrackInfoErrorRunnable(owner, item).run();
	}
}
