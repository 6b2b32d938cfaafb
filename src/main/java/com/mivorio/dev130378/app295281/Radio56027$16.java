package com.mivorio.dev130378.app295281;

final class Radio56027$16 implements MetadataCallback {

    @Override // com.mivorio.dev130378.app295281.MetadataCallback
    public final void onTrackInfo(TrackMetadata metadata) {
        radio.removeDialog(3);
        Radio56027.access$5200(radio);
        this.radio.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.radio.trackInfoArtist = metadata.artist;
            this.radio.trackInfoAlbum = metadata.album;
            this.radio.trackInfoYear = metadata.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, so values from a previous stream are not shown.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio56027.access$5000(radio);
        this.radio.showingTrackInfo = true;
        Radio56027.access$5400(radio);
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    final AudioItem item;
    final Radio56027 radio;

    Radio56027$16(Radio56027 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
}
