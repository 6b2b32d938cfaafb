/*
 * Radio141618 callback that works like the Radio141615 one, but writes pendingTask, pendingTrack
 * and trackInfoScrollY directly instead of calling static helpers. A metadata result, or null,
 * fills the fields and opens dialog 2. A read failure goes to Radio141618_TrackInfoErrorRunnable.
 */
package com.mivorio.dev130378.app295281;

final class Radio141618_TrackInfoMetadataCallback implements MetadataCallback {
    final Radio141618 radio;
    final AudioItem item;
    
    
    Radio141618_TrackInfoMetadataCallback(Radio141618 radio, AudioItem audioitem) {
        this.radio = radio;
        item = audioitem;
    }

    /**
     * Fills the track-info fields and shows dialog 2 in place of dialog 3. A null result leaves
     * artist, album and year empty rather than showing values from a previous track.
     */
    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        radio.removeDialog(3);
        // Only the task is dropped here; pendingTrack stays set until after showingTrackInfo is
        // true.
        radio.pendingTask = null;
        radio.trackInfoTitle = item.title;
        if (trackmetadata != null) {
            radio.trackInfoArtist = trackmetadata.artist;
            radio.trackInfoAlbum = trackmetadata.album;
            radio.trackInfoYear = trackmetadata.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Always cleared, so no Shoutcast text from an earlier stream stays on screen.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The scroll goes back to the top, so the dialog opens at the start of the new
        // description.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrack = null;
        // Shown only after the fields are set, so the dialog opens with the new values.
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    /** The file could not be read: only the item's own title and description are shown. */
    @Override
    public final void onError(String message, Throwable error) {
        // The fallback is called directly, not posted, so it runs on the thread that delivered the
        // error.
        new Radio141618_TrackInfoErrorRunnable(radio, item).run();
    }
}
