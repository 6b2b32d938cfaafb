package com.mivorio.dev130378.app295281;

final class Radio243296$17 implements Runnable {
    final Radio243296 radio;
    final AudioItem item;
    Radio243296$17(Radio243296 radio, AudioItem item) {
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
        radio.clearTrackInfoFields();
        // Unlike the metadata path, this prepares the dialog before the fields are filled in.
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
