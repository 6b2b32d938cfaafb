/*
 * Writes the Radio40959 owner's fields directly. It nulls trackInfoTask and trackInfoItem, takes
 * title and description from the AudioItem, resets trackInfoScrollY to 0 and sets showingTrackInfo
 * before showDialog(2). A failure constructs FallbackTrackInfoTask with the same owner and item
 * and calls its run() synchronously on the caller's thread.
 */
package com.mivorio.dev130378.app295281;

/**
 * Fills the owner's track-info fields from media metadata and shows dialog 2 in place of dialog 3.
 */
final class Radio40959_TrackInfoMetadataCallback implements MetadataCallback {
    private final Radio40959 owner;
    private final AudioItem item;

    Radio40959_TrackInfoMetadataCallback(Radio40959 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        // trackInfoTask is cleared before any field is written, while trackInfoItem is cleared
        // only just before the dialog opens.
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // Null metadata still shows the dialog, with an empty artist, album and year.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared here, since media metadata carries no stream info.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // The pending item is cleared once the fields are set.
        owner.trackInfoItem = null;
        owner.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
    @Override
    public final void onError(String message, Throwable error) {
        // A file that cannot be read shows only its title and description.
        new FallbackTrackInfoTask(owner, item).run();
    }

}
