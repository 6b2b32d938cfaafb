/*
 * Blank-metadata fallback for Radio40960, run directly by
 * Radio40960_TrackInfoMetadataCallback.onError. It clears infoTask and trackInfoItem first, then
 * writes every track-info field so none keeps a value from an earlier track. It also resets
 * trackInfoScrollY and logs the "Error (AssetFileDescriptor)" label.
 */
package com.mivorio.dev130378.app295281;

/**
 * Shows the track info dialog with only the audio item's title and description when the detailed
 * lookup has failed.
 */
final class Radio40960_TrackInfoErrorRunnable implements Runnable {
    
    final Radio40960 radio;
    
    final AudioItem audioItem;
    
    Radio40960_TrackInfoErrorRunnable(Radio40960 theRadio, AudioItem theAudioItem) {
        radio = theRadio;
        audioItem = theAudioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, so only dialog 2 is left showing.
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        radio.trackInfoScrollY = 0;
        // showingTrackInfo is set before showDialog(2), so the flag is already true when the
        // dialog call runs.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.logEvent(
                "Radio",
                "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
