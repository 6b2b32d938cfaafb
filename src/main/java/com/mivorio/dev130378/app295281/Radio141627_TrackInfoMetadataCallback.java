package com.mivorio.dev130378.app295281;

/**
 * Builds the track info view from fetched metadata and shows it, using empty strings when no
 * metadata came back.
 */
final class Radio141627_TrackInfoMetadataCallback implements MetadataCallback {
    final Radio141627 this$0;
    final AudioItem val$item;
    
    Radio141627_TrackInfoMetadataCallback(final Radio141627 radio141627, final AudioItem val$item) {
        this.this$0 = radio141627;
        this.val$item = val$item;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        // Dialog 3 is removed before dialog 2 with the track info is shown.
        this.this$0.removeDialog(3);
        this.this$0.pendingTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackMetadata != null) {
            this.this$0.trackInfoArtist = trackMetadata.artist;
            this.this$0.trackInfoAlbum = trackMetadata.album;
            this.this$0.trackInfoYear = trackMetadata.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, since this path has metadata only.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        // State is cleared after showingTrackInfo is set, while the fallback runnable clears it
        // before setting the fields; keep each order as written.
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    /** The file could not be read: only the item's own title and description are shown. */
    @Override
    public final void onError(final String message, final Throwable error) {
        new Radio141627_TrackInfoErrorRunnable(this.this$0, this.val$item).run();
    }
}
