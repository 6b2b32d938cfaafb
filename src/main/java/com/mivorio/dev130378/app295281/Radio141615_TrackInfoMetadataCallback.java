package com.mivorio.dev130378.app295281;

final class Radio141615_TrackInfoMetadataCallback implements MetadataCallback {
    final AudioItem val$item;
    final Radio141615 this$0;

    Radio141615_TrackInfoMetadataCallback(Radio141615 radio141615, AudioItem audioItem) {
        this.this$0 = radio141615;
        this.val$item = audioItem;
    }

    /**
     * Fills the track info fields from the metadata, or blanks artist, album and year when it is
     * null, then shows dialog 2 in place of dialog 3.
     */
    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.this$0.removeDialog(3);
        Radio141615.clearTrackInfoTask(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackMetadata != null) {
            this.this$0.trackInfoArtist = trackMetadata.artist;
            this.this$0.trackInfoAlbum = trackMetadata.album;
            this.this$0.trackInfoYear = trackMetadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Shoutcast text is always cleared because this path has only file metadata.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Radio141615.resetTrackInfoScroll(this.this$0);
        this.this$0.showingTrackInfo = true;
        Radio141615.clearPendingItem(this.this$0);
        this.this$0.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    @Override
    public final void onError(String message, Throwable error) {
        // A file that cannot be read shows only its title and description.
        new Radio141615_TrackInfoErrorRunnable(this$0, val$item).run();
    }
}
