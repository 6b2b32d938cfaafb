/*
 * Turns a metadata read for one item into the track info dialog on Radio70140. onMetadata fills
 * the activity's fields from the item and the metadata, zeroes the stored scroll offset, clears
 * the task and the pending item, and shows dialog 2 after dropping dialog 3. onError reuses
 * Radio70140_TrackInfoErrorRunnable.
 */
package com.mivorio.dev130378.app295281;

final class Radio70140_TrackInfoMetadataCallback
    implements MetadataCallback
{

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        // Dialog 3 is removed before dialog 2 opens with the collected track info.
        radio.removeDialog(3);
        // The finished task is dropped before any field is written, so nothing holds on to it once
        // this callback has run.
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        // Without metadata the artist, album and year become empty strings so no values from an
        // earlier track remain.
        if(trackmetadata != null)
        {
            radio.trackInfoArtist = trackmetadata.artist;
            radio.trackInfoAlbum = trackmetadata.album;
            radio.trackInfoYear = trackmetadata.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Cleared because this path shows metadata, not stream info.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // pendingItem is cleared only once every field is written, just before dialog 2 opens.
        radio.pendingItem = null;
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    /** A file that cannot be read gets the same title-only dialog as one that cannot be opened. */
    @Override
    public final void onError(String message, Throwable error)
    {
        // The runnable is run directly, not posted, so it executes on the thread that delivered
        // the error.
        new Radio70140_TrackInfoErrorRunnable(radio, item).run();
    }

    Radio70140_TrackInfoMetadataCallback(Radio70140 radio70140, AudioItem audioitem)
    {
        radio = radio70140;
        item = audioitem;
    }

    private final Radio70140 radio;
    private final AudioItem item;
}
