/*
 * Runnable that runs when tag reading for an item fails. It swaps dialog 3 for dialog 2 on the
 * owning Radio56026 and fills its track info fields from the item alone. The metadata callback
 * calls it directly from its onError.
 */
package com.mivorio.dev130378.app295281;

final class Radio56026_TrackInfoErrorRunnable
        implements Runnable {
    final Radio56026 radio;
    final AudioItem  item;
    
    Radio56026_TrackInfoErrorRunnable(Radio56026 outer, AudioItem audioItem) {
        radio = outer; item = audioItem;
    }
    
    /**
     * Fallback used when track metadata cannot be read: only the title and description are shown,
     * and the other fields are blank.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.gettingTrackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = ""; 
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Resets the dialog's scroll to the top, so a new item's text is not shown part way down.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        // The analytics label records that the info came from this error path, not from metadata.
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
