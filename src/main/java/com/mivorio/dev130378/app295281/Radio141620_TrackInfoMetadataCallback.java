/*
 * Turns the result of a metadata lookup for one item into Radio141620's track-info fields. Title
 * and description always come from the item; artist, album and year come from the metadata when
 * there is any. onMetadata clears the running task, fills the fields and opens dialog 2. onError
 * hands the same item to Radio141620_TrackInfoErrorRunnable.
 */
package com.mivorio.dev130378.app295281;

/**
 * Callback for a metadata lookup; it shows the track info dialog whether the lookup found data or
 * not.
 */
final class Radio141620_TrackInfoMetadataCallback implements MetadataCallback
{
    final Radio141620 radio;
    final AudioItem item;

    Radio141620_TrackInfoMetadataCallback(Radio141620 r, AudioItem audioitem) {
        radio = r;
        item = audioitem;
    }

    @Override
	public final void onMetadata(TrackMetadata tm) {
        // Closes dialog 3 before dialog 2 is shown.
        radio.removeDialog(3);

        radio.trackInfoTask = null;

        radio.trackTitle = item.title;

        if(tm != null) {
            radio.trackArtist = tm.artist;
            radio.trackAlbum = tm.album;
            radio.trackYear = tm.year;
        }
        else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        // Stream details never apply on this path, so the shoutcast field is emptied and no
        // earlier stream text carries over.
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.trackInfoScrollY = 0;

        // Set before showDialog so code that runs as the dialog is built sees it as showing.
        radio.showingTrackInfo = true;
        radio.pendingItem = null;

        radio.showDialog(2);

        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    /** The file could not be read: only the item's own title and description are shown. */
    @Override
    public final void onError(String message, Throwable error) {
        // run() is called directly rather than posted, so the fallback executes on whatever thread
        // delivered onError.
        new Radio141620_TrackInfoErrorRunnable(radio, item).run();
    }
}
