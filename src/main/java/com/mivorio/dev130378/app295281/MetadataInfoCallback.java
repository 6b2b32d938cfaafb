package com.mivorio.dev130378.app295281;

final class MetadataInfoCallback implements TrackMetadataCallback {
    
    final Radio40960 radio;

    final AudioItem audioItem;
    
    MetadataInfoCallback(Radio40960 theRadio, AudioItem theAudioItem) {
        radio = theRadio;
        audioItem = theAudioItem;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the metadata, so only one of them is
        // visible.
        radio.removeDialog(3);
        radio.stopListeningIfNeeded();
        radio.trackInfoTitle = audioItem.title;
        // A null metadata result still shows the dialog, with empty artist, album and year, and
        // the title and description from the audio item.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";            
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        radio.calculateLabels();
        radio.showingTrackInfo = true;
        radio.refreshTimerUpdater();
        radio.showDialog(2);
        AnalyticsTracker.trackEvent(
                "Radio",
                "Show Track Info",
                "MediaMetadata");        
    }
    
}
