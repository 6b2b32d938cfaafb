/*
 * Completes a metadata lookup for one item on Radio141624. onMetadata clears the task reference,
 * fills the track-info fields from the item and the metadata, resets the scroll position, clears
 * the pending item and opens dialog 2. onError hands the same item to
 * Radio141624_TrackInfoErrorRunnable.
 */
package com.mivorio.dev130378.app295281;

/**
 * Callback that shows the track info dialog once the item's metadata has been read.
 */
final class Radio141624_TrackInfoMetadataCallback implements MetadataCallback
{
	final Radio141624 radio;
	final AudioItem item;

	Radio141624_TrackInfoMetadataCallback(Radio141624 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackInfo)
	{
		// Dismiss the "Loading" dialog
		radio.removeDialog(3);

		// We've got the metadata.
		// Show a dialog with the information.

		radio.trackInfoTask = null;

		radio.trackInfoTitle = item.title;
		// Without metadata the artist, album and year fields are cleared so values from an earlier
		// track do not show.
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Cleared because this item's info comes from media metadata, not a stream.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The scroll offset goes back to 0 so the dialog opens at its top for this item.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.trackInfoItem = null;
		radio.showDialog(2);

		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}

	/** The file could not be read: only the item's own title and description are shown. */
	@Override
	public final void onError(String message, Throwable error)
	{
		// run() is called directly, not posted, so the fallback runs on the thread that delivered
		// onError.
		new Radio141624_TrackInfoErrorRunnable(radio, item).run();
	}
}
