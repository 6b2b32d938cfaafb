/*
 * Fallback for a Radio243296 screen when an item's track details cannot be read.
 * Radio243296_TrackInfoMetadataCallback runs it directly from onError, and it fills the fields
 * from the item alone before swapping dialog 3 for dialog 2.
 */
package com.mivorio.dev130378.app295281;

final class Radio243296_TrackInfoErrorRunnable implements Runnable {
    final Radio243296 radio;
    final AudioItem item;
    Radio243296_TrackInfoErrorRunnable(Radio243296 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Fallback when the track details could not be read: shows the dialog with only title and
     * description.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        // Both pending fields are nulled, so nothing counts as an active lookup any more.
        radio.pendingTask = null;
        // Unlike the metadata path, the pending item is cleared before the fields are filled in.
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
}
