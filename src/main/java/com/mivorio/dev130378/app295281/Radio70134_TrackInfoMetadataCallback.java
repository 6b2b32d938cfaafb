/*
 * Callback for the metadata read of one audio item in Radio70134. onMetadata closes progress
 * dialog 3, clears trackInfoTask, copies title and description from the item and artist, album and
 * year from the metadata when present, resets the scroll position, sets showingTrackInfo, clears
 * trackInfoItem and opens dialog 2; onError hands over to Radio70134_TrackInfoErrorRunnable so
 * both outcomes end in the same dialog.
 */
package com.mivorio.dev130378.app295281;

final class Radio70134_TrackInfoMetadataCallback implements MetadataCallback {

    final AudioItem item;
    final Radio70134 outer;

    Radio70134_TrackInfoMetadataCallback(Radio70134 paramRadio70134, AudioItem audioitem) {

        outer = paramRadio70134;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {

        // Dialog 3 is dismissed before dialog 2 shows the track info.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;

        // Without metadata, artist, album and year are blanked so values from an earlier track are
        // not shown.
        if(trackmetadata != null) {

            outer.trackInfoArtist = trackmetadata.artist;
            outer.trackInfoAlbum = trackmetadata.album;
            outer.trackInfoYear = trackmetadata.year;

        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // Shoutcast text is blanked on this path; it is never taken from media metadata.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.trackInfoItem = null;
        outer.showDialog(2);
        // The event label records that the info came from media metadata.
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    /** A file that cannot be read gets the same title-only dialog as one that cannot be opened. */
    @Override
    public final void onError(String message, Throwable error) {

        new Radio70134_TrackInfoErrorRunnable(outer, item).run();
    }
}
