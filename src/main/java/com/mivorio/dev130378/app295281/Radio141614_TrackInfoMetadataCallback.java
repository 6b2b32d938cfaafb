/*
 * Handles a metadata lookup for one captured item: it fills the screen's track fields and opens
 * the info dialog. Errors are handed to TrackInfoErrorTask.
 */
package com.mivorio.dev130378.app295281;

/**
 * Fills the track info fields from loaded metadata and shows the info dialog, removing dialog 3
 * first.
 */
final class Radio141614_TrackInfoMetadataCallback implements MetadataCallback {

    final Radio141614 radio;
    final AudioItem item;

    Radio141614_TrackInfoMetadataCallback(final Radio141614 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata result) {
        radio.removeDialog(3);
        // currentTask is cleared first, while pendingTrack is cleared last, right before the
        // dialog opens.
        radio.currentTask = null;
        radio.trackInfoTitle = item.title;
        if (result != null) {
            radio.trackInfoArtist = result.artist;
            radio.trackInfoAlbum = result.album;
            radio.trackInfoYear = result.year;
        } else {
            // A null result leaves empty strings rather than nulls in artist, album and year.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Metadata carries no stream details, so the shoutcast field is always empty here.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The scroll offset resets to 0, so the dialog starts at the top for this track.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrack = null;
        radio.showDialog(2);

        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    /** The file could not be read: only the item's own title and description are shown. */
    @Override
    public final void onError(String message, Throwable error) {
        new TrackInfoErrorTask(radio, item).run();
    }
}
