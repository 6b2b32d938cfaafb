package com.mivorio.dev130378.app295281;

final class Radio56025$16 implements MetadataCallback
{
	final Radio56025 owner;
	final AudioItem item;

	Radio56025$16(Radio56025 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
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
		owner.bindTrackInfo();
		owner.showingTrackInfo = true;
		// Here prepareTrackInfo runs after bindTrackInfo; in Radio56025$17 it runs before the
		// fields are filled.
		owner.prepareTrackInfo();
		owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
