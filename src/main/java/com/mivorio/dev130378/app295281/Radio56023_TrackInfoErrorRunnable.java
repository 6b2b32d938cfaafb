/*
 * Error path for Radio56023 when an item's metadata cannot be read. The running task and the
 * pending item are cleared, the info fields are filled from the item, and dialog 2 replaces dialog
 * 3.
 */
package com.mivorio.dev130378.app295281;

final class Radio56023_TrackInfoErrorRunnable
    implements Runnable
{

	final Radio56023 outer;
	final AudioItem item;
	
    Radio56023_TrackInfoErrorRunnable  (Radio56023 paramRadio56023, AudioItem audioItem)
    {
    	outer = paramRadio56023;
    	item = audioItem;
    }

    @Override
    public final void run()
    {
        // This fallback shows only the item's own title and description, with empty strings in
        // place of stream details, and logs the source as the AssetFileDescriptor error.
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // A zero offset makes the dialog open at the top of its text.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
