/*
 * Radio174278's fallback when metadata cannot be read. It clears pendingTask and pendingItem,
 * fills the track fields with the item's title and description only, resets the scroll position
 * and shows dialog 2.
 */
package com.mivorio.dev130378.app295281;

final class Radio174278_TrackInfoErrorRunnable implements Runnable {
    Radio174278_TrackInfoErrorRunnable(Radio174278 _radio, AudioItem _item) {
        radio = _radio;
        item = _item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingItem = null;
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        // A scroll offset of 0 makes the dialog start at the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Radio174278 radio;
    final AudioItem item;
}
