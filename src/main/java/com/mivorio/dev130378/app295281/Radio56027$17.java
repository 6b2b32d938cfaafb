package com.mivorio.dev130378.app295281;

final class Radio56027$17 implements Runnable {

    @Override // java.lang.Runnable
    public final void run() {
        radio.removeDialog(3);
        Radio56027.access$5200(radio);
        Radio56027.access$5400(radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio56027.access$5000(radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        // The analytics label records that this path came from the AssetFileDescriptor error.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final AudioItem item;
    final Radio56027 radio;

    Radio56027$17(Radio56027 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
}
