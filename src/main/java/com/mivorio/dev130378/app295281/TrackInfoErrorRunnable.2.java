package com.mivorio.dev130378.app295281;

final class TrackInfoErrorRunnable implements Runnable {
    TrackInfoErrorRunnable(Radio174278 _radio, AudioItem _item) {
        radio = _radio;
        item = _item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.hideTrackInfoProgress();
        radio.prepareTrackInfoDialog();
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.refreshTrackInfoDisplay();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Radio174278 radio;
    final AudioItem item;
}
