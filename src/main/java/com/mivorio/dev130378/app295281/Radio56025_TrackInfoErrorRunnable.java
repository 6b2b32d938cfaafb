/*
 * Fallback that shows the track info dialog for an item whose metadata could not be read. It
 * closes dialog 3, clears the pending task and item on the owner, fills the display fields and
 * opens dialog 2.
 */
package com.mivorio.dev130378.app295281;

final class Radio56025_TrackInfoErrorRunnable implements Runnable
{
	final Radio56025 owner;
	final AudioItem item;

	Radio56025_TrackInfoErrorRunnable(Radio56025 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		// With no metadata, only the title and description come from the item; the other fields
		// are set to empty.
		owner.pendingAudioItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll position resets to the top for the new content.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
