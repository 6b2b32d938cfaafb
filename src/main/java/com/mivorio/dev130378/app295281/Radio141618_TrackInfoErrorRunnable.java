/*
 * The metadata callback's onError runs this class. It clears the radio's pendingTask and
 * pendingTrack, blanks the other info fields, resets the scroll to the top and swaps dialog 3 for
 * dialog 2.
 */
package com.mivorio.dev130378.app295281;

/**
 * Fallback that shows only the item's own title and description when no metadata can be read.
 */
final class Radio141618_TrackInfoErrorRunnable implements Runnable {
    final Radio141618 radio;
    final AudioItem item;
    
    
    Radio141618_TrackInfoErrorRunnable(Radio141618 radio, AudioItem audioitem) {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Both pending references are nulled before the fields are filled, while the metadata path
        // nulls pendingTrack last.
        radio.pendingTask = null;
        radio.pendingTrack = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        // Set before showDialog, as in the metadata path.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
