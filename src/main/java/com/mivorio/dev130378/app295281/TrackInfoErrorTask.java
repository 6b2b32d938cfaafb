/*
 * Closes dialog 3 and opens dialog 2 showing only the item's title and description, with the other
 * track fields blank, then logs an error event.
 */
package com.mivorio.dev130378.app295281;

final class TrackInfoErrorTask implements Runnable {

    final Radio141614 radio;
    final AudioItem item;

    TrackInfoErrorTask(final Radio141614 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.currentTask = null;
        // Cleared before the fields are set, unlike the metadata callback, which clears it after
        // resetting the scroll.
        radio.pendingTrack = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Reset so the dialog opens scrolled to the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);

        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
