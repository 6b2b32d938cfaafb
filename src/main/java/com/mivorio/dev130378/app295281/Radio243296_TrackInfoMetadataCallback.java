/*
 * Receives the metadata lookup result for one audio item on behalf of Radio243296 and copies it
 * into the screen's track-info fields, then replaces progress dialog 3 with dialog 2 and logs the
 * event. A read error is passed to Radio243296_TrackInfoErrorRunnable, run at once on the calling
 * thread, which opens the same dialog with only title and description.
 */
package com.mivorio.dev130378.app295281;

final class Radio243296_TrackInfoMetadataCallback implements MetadataCallback {
    final Radio243296 radio;
    final AudioItem item;
    Radio243296_TrackInfoMetadataCallback(Radio243296 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Fills the track info dialog from media metadata; with null metadata the artist, album and
     * year fields are blanked instead of left null.
     */
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.trackInfoTitle = item.title;
        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast section is always blank on this path; only title, artist, album, year and
        // description come from the lookup.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        // The flag is set before showDialog so the dialog is prepared as track info.
        radio.showingTrackInfo = true;
        radio.pendingItem = null;
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    @Override
    public final void onError(String message, Throwable error) {
        // A file that cannot be read shows only its title and description.
        new Radio243296_TrackInfoErrorRunnable(radio, item).run();
    }
}
