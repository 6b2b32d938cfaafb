/*
 * Turns a metadata result for one AudioItem into Radio174278's track fields and shows dialog 2. On
 * a read error it runs Radio174278_TrackInfoErrorRunnable directly instead.
 */
package com.mivorio.dev130378.app295281;

final class Radio174278_TrackInfoMetadataCallback implements MetadataCallback {
    Radio174278_TrackInfoMetadataCallback(Radio174278 _radio, AudioItem _item) {
        radio = _radio;
        item = _item;
    }

    @Override
    public final void onMetadata(TrackMetadata tm) {
        // Dialog 3 is removed before dialog 2 is shown with the gathered track details.
        radio.removeDialog(3);
        // pendingTask is cleared at once, but pendingItem only after the fields are set, just
        // before showDialog(2).
        radio.pendingTask = null;

        radio.trackTitle = item.title;
        if (tm != null) {
            radio.trackArtist = tm.artist;
            radio.trackAlbum = tm.album;
            radio.trackYear = tm.year;
        } else {
            // With no metadata, the three fields are blanked rather than left holding the previous
            // track's values.
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;

        // Resetting trackInfoScrollY to 0 starts the dialog at the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingItem = null;
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    @Override
    public final void onError(String message, Throwable error) {
        // A file that cannot be read shows only its title and description.
        new Radio174278_TrackInfoErrorRunnable(radio, item).run();
    }

    final Radio174278 radio;
    final AudioItem item;
}
