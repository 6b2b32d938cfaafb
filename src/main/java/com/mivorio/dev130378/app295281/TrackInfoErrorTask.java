package com.mivorio.dev130378.app295281;

/**
 * Shows track info with only title and description when metadata could not be read.
 */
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
        radio.resetTrackInfo();
        // Prepared before the fields are set, unlike the metadata callback, which prepares after
        // refreshing views.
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

        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
