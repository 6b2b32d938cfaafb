/*
 * Per-item metadata callback for Radio40960. onMetadata takes artist, album and year from the
 * result, takes title and description from the item, and then opens dialog 2. onError hands the
 * same item to Radio40960_TrackInfoErrorRunnable. Both paths clear infoTask and trackInfoItem and
 * blank trackInfoShoutcast, and each logs its own analytics label so the two paths can be told
 * apart.
 */
package com.mivorio.dev130378.app295281;

final class Radio40960_TrackInfoMetadataCallback implements MetadataCallback {
    
    final Radio40960 radio;

    final AudioItem audioItem;
    
    Radio40960_TrackInfoMetadataCallback(Radio40960 theRadio, AudioItem theAudioItem) {
        radio = theRadio;
        audioItem = theAudioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the metadata, so only one of them is
        // visible.
        radio.removeDialog(3);
        radio.infoTask = null;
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
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // trackInfoItem is nulled only after all fields are written, whereas infoTask was nulled
        // at the start.
        radio.trackInfoItem = null;
        radio.showDialog(2);
        Analytics.logEvent(
                "Radio",
                "Show Track Info",
                "MediaMetadata");        
    }

    @Override
    public final void onError(String message, Throwable error) {
        // A file that cannot be read shows only its title and description.
        new Radio40960_TrackInfoErrorRunnable(radio, audioItem).run();
    }
    
}
