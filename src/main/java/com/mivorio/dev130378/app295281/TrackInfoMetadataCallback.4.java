package com.mivorio.dev130378.app295281;

final class TrackInfoMetadataCallback implements MetadataCallback {
    TrackInfoMetadataCallback(Radio174278 _radio, AudioItem _item) {
        radio = _radio;
        item = _item;
    }

    @Override
    public final void onMetadata(TrackMetadata tm) {
        // Dialog 3 is removed before dialog 2 is shown with the gathered track details.
        radio.removeDialog(3);
        radio.hideTrackInfoProgress();

        radio.trackTitle = item.title;
        if (tm != null) {
            radio.trackArtist = tm.artist;
            radio.trackAlbum = tm.album;
            radio.trackYear = tm.year;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;

        radio.refreshTrackInfoDisplay();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    final Radio174278 radio;
    final AudioItem item;
}
