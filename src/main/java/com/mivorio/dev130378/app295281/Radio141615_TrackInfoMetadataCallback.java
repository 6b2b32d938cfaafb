/*
 * Callback that fills the owner's track info fields for one audio item and swaps dialog 3 for
 * dialog 2. Any result, even null, goes through onMetadata. A read failure is handed to
 * Radio141615_TrackInfoErrorRunnable, so both paths end with the fields set and dialog 2 shown.
 */
package com.mivorio.dev130378.app295281;

final class Radio141615_TrackInfoMetadataCallback implements MetadataCallback {
    final AudioItem item;
    final Radio141615 owner;

    Radio141615_TrackInfoMetadataCallback(Radio141615 radio141615, AudioItem audioItem) {
        this.owner = radio141615;
        this.item = audioItem;
    }

    /**
     * Fills the track info fields from the metadata, or blanks artist, album and year when it is
     * null, then shows dialog 2 in place of dialog 3.
     */
    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.owner.removeDialog(3);
        // The task is cleared at once, but the pending item is cleared only after the fields are
        // filled, just before the dialog opens.
        Radio141615.clearTrackInfoTask(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if (trackMetadata != null) {
            this.owner.trackInfoArtist = trackMetadata.artist;
            this.owner.trackInfoAlbum = trackMetadata.album;
            this.owner.trackInfoYear = trackMetadata.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Shoutcast text is always cleared because this path has only file metadata.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Radio141615.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        Radio141615.clearPendingItem(this.owner);
        this.owner.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    /**
     * The fallback's run() is called directly rather than posted, so it executes on whatever
     * thread delivers the error.
     */
    @Override
    public final void onError(String message, Throwable error) {
        // A file that cannot be read shows only its title and description.
        new Radio141615_TrackInfoErrorRunnable(owner, item).run();
    }
}
