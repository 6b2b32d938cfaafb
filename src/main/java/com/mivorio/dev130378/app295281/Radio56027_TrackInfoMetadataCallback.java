/*
 * Callback that receives one item's tags for Radio56027. onMetadata writes the item's title and
 * description into the owner's track info fields, plus the artist, album and year from the
 * metadata, or empty strings when it is null. It then replaces dialog 3 with dialog 2. onError
 * hands the item to the error runnable, which gives the same dialog with only the title and
 * description.
 */
package com.mivorio.dev130378.app295281;

final class Radio56027_TrackInfoMetadataCallback implements MetadataCallback {

    @Override // com.mivorio.dev130378.app295281.MetadataCallback
    public final void onMetadata(TrackMetadata metadata) {
        radio.removeDialog(3);
        this.radio.trackInfoLoader = null;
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
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        // The pending item is cleared only after all fields are written, just before dialog 2 is
        // shown.
        this.radio.pendingItem = null;
        this.radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    @Override // com.mivorio.dev130378.app295281.MetadataCallback
    public final void onError(String message, Throwable error) {
        // The tags could not be read: the dialog shows the item's own title and description.
        new Radio56027_TrackInfoErrorRunnable(this.radio, this.item).run();
    }

    final AudioItem item;
    final Radio56027 radio;

    Radio56027_TrackInfoMetadataCallback(Radio56027 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
}
