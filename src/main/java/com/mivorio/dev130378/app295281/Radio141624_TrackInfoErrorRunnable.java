/*
 * Fallback run after Radio141624 could not read an item's metadata. It clears the running task and
 * the pending item, copies only the item's title and description into the track-info fields with
 * the rest emptied, opens dialog 2 and logs the failure.
 */
package com.mivorio.dev130378.app295281;

/**
 * Shows the track info dialog with only the item's own details when its metadata could not be read.
 */
final class Radio141624_TrackInfoErrorRunnable implements Runnable
{
	final Radio141624 radio;
	final AudioItem item;

	Radio141624_TrackInfoErrorRunnable(Radio141624 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Dismiss the "Loading" dialog
		radio.removeDialog(3);

		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);

		// The event label separates this failure path from the metadata path.
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");

	}
}
