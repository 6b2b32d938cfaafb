package com.mivorio.dev130378.app295281;

/**
 * Fills the owner's track-info fields from media metadata and shows dialog 2 in place of dialog 3.
 */
final class TrackInfoMetadataCallback implements MetadataCallback {
    private final Radio40959 owner;
    private final AudioItem item;

    TrackInfoMetadataCallback(Radio40959 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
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
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        // Called after the fields and views are set, so the dialog opens with this track's values.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }

}
