/*
 * Handles a metadata lookup for one item on Radio141627. A result fills the title and description
 * from the item, and artist, album and year from the metadata, or empty strings when the metadata
 * is null. The pending task and item are cleared, dialog 2 is opened and the event is logged. A
 * failure is routed to Radio141627_TrackInfoErrorRunnable, which runs directly on the calling
 * thread.
 */
package com.mivorio.dev130378.app295281;

/**
 * Builds the track info view from fetched metadata and shows it, using empty strings when no
 * metadata came back.
 */
final class Radio141627_TrackInfoMetadataCallback implements MetadataCallback {
    final Radio141627 owner;
    final AudioItem item;
    
    Radio141627_TrackInfoMetadataCallback(final Radio141627 radio141627, final AudioItem item) {
        this.owner = radio141627;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        // Dialog 3 is removed before dialog 2 with the track info is shown.
        this.owner.removeDialog(3);
        // Dropping the task reference marks the fetch as finished before the dialog opens.
        this.owner.pendingTask = null;
        this.owner.trackInfoTitle = this.item.title;
        if (trackMetadata != null) {
            this.owner.trackInfoArtist = trackMetadata.artist;
            this.owner.trackInfoAlbum = trackMetadata.album;
            this.owner.trackInfoYear = trackMetadata.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, since this path has metadata only.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Each new item opens the dialog scrolled to the top.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        // State is cleared after showingTrackInfo is set, while the fallback runnable clears it
        // before setting the fields; keep each order as written.
        this.owner.pendingItem = null;
        this.owner.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    /** The file could not be read: only the item's own title and description are shown. */
    @Override
    public final void onError(final String message, final Throwable error) {
        new Radio141627_TrackInfoErrorRunnable(this.owner, this.item).run();
    }
}
