/*
 * Turns the result of a metadata read for one AudioItem into Radio174277's track-info dialog.
 * onMetadata takes title and description from the item and artist, album and year from the
 * metadata. It then refreshes the views, prepares the dialog and shows dialog 2. onError hands off
 * to Radio174277_TrackInfoErrorRunnable, which runs at once on the calling thread.
 */
package com.mivorio.dev130378.app295281;

final class Radio174277_TrackInfoMetadataCallback implements MetadataCallback
{
    final Radio174277 radio;
    final AudioItem item;
    
    Radio174277_TrackInfoMetadataCallback(Radio174277 radio1, AudioItem item1)
    {
        radio = radio1;
        item = item1;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata)
    {
        // Closes dialog 3 and shows dialog 2 with the track info; a null metadata result still
        // shows the dialog, with blank artist, album and year.
        radio.removeDialog(3);
        radio.hideTrackInfoProgress();
        radio.trackInfoTitle = item.title;
        if (trackMetadata != null) {
            radio.trackInfoArtist = trackMetadata.artist;
            radio.trackInfoAlbum = trackMetadata.album;
            radio.trackInfoYear = trackMetadata.year;
        } else {
            // Empty strings rather than null keep values left from an earlier track out of the
            // views.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is never taken from the metadata; it is always blanked on this path.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        // The views are refreshed here before prepareTrackInfoDialog runs, the reverse of the
        // error runnable's order.
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    @Override
    public final void onError(String message, Throwable error) {
        // A file that cannot be read shows only its title and description.
        new Radio174277_TrackInfoErrorRunnable(radio, item).run();
    }
}
