/*
 * Runnable for Radio56027 that shows track info for an item without tags. It closes dialog 3,
 * clears the loader and pending item, and fills the title and description from the item with the
 * other fields blank. It then opens dialog 2 and logs the error source.
 */
package com.mivorio.dev130378.app295281;

final class Radio56027_TrackInfoErrorRunnable implements Runnable {

    @Override // java.lang.Runnable
    public final void run() {
        radio.removeDialog(3);
        this.radio.trackInfoLoader = null;
        this.radio.pendingItem = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        // The analytics label records that this path came from the AssetFileDescriptor error.
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    /**
     * The item whose title and description are shown, fixed at construction.
     */
    final AudioItem item;
    final Radio56027 radio;

    Radio56027_TrackInfoErrorRunnable(Radio56027 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
}
