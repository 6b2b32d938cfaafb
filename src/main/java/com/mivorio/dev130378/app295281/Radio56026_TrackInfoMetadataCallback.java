/*
 * Callback for reading one item's tags on behalf of Radio56026. onMetadata copies the tags into
 * the owner's track info fields, or blanks when metadata is null, alongside the item's own title
 * and description. It then swaps dialog 3 for dialog 2 and logs the source. onError delegates to
 * the error runnable, which produces the same dialog without tags.
 */
package com.mivorio.dev130378.app295281;

final class Radio56026_TrackInfoMetadataCallback
        implements MetadataCallback {
    final Radio56026 radio;
    final AudioItem  item;
    
    /**
     * Holds the owner and the item whose tags are being read; both are fixed for the callback's
     * life.
     */
    Radio56026_TrackInfoMetadataCallback(Radio56026 outer, AudioItem audioItem) {
        radio = outer; item = audioItem;
    }

    /**
     * Fills the track info fields from the metadata and then shows dialog 2 in place of dialog 3.
     */
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        radio.removeDialog(3);
        // Drops the owner's reference to the finished task; the error path clears it too, so both
        // outcomes leave it null.
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        // Null metadata blanks the artist, album and year instead of keeping values from the
        // previous track.
        if (metadata != null) {
        	radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else {
        	radio.trackInfoArtist = "";
            radio.trackInfoAlbum = ""; 
            radio.trackInfoYear = "";
        }
        // Shoutcast text is always cleared, because this information comes from media metadata.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // The pending item is cleared only after the scroll position is reset and before the dialog
        // is shown.
        radio.gettingTrackInfoItem = null;
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    @Override
    public final void onError(String message, Throwable error) {
        // A file that cannot be read shows only its title and description.
        new Radio56026_TrackInfoErrorRunnable(radio, item).run();
    }
}
