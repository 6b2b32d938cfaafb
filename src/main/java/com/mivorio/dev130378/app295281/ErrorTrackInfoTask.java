package com.mivorio.dev130378.app295281;

/**
 * Shows the track info dialog with only the audio item's title and description when the detailed
 * lookup has failed.
 */
final class ErrorTrackInfoTask implements Runnable {
    
    final Radio40960 radio;
    
    final AudioItem audioItem;
    
    ErrorTrackInfoTask(Radio40960 theRadio, AudioItem theAudioItem) {
        radio = theRadio;
        audioItem = theAudioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, so only dialog 2 is left showing.
        radio.removeDialog(3);
        radio.stopListeningIfNeeded();
        radio.refreshTimerUpdater();
        radio.trackInfoTitle = audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        radio.calculateLabels();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        AnalyticsTracker.trackEvent(
                "Radio",
                "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
