/*
 * Shows dialog 2 on Radio70140 with the item's title and description, after removing dialog 3,
 * when the item's metadata cannot be read. run also clears trackInfoTask and pendingItem, so no
 * fetch counts as in progress, and zeroes trackInfoScrollY before setting showingTrackInfo and
 * logging the failure.
 */
package com.mivorio.dev130378.app295281;

/**
 * Fallback when metadata could not be read: shows dialog 2 with only the item's title and
 * description, all other fields cleared.
 */
final class Radio70140_TrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Radio70140_TrackInfoErrorRunnable(Radio70140 radio70140, AudioItem audioitem)
    {
        radio = radio70140;
        item = audioitem;
    }

    private final Radio70140 radio;
    private final AudioItem item;
}
