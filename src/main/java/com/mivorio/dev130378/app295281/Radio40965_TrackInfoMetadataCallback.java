/*
 * Per-item callback for Radio40965. A delivered result, null included, fills trackTitle through
 * trackDescription and opens dialog 2 with the "MediaMetadata" label, while a failure goes with
 * the same item to Radio40965_TrackInfoErrorRunnable. trackInfoTask is nulled right after dialog 3
 * is removed and trackInfoItem only once all fields are set, so both are null before showDialog(2)
 * on either path.
 */
package com.mivorio.dev130378.app295281;

/**
 * Fills the track info dialog from media metadata for one item.
 */
final class Radio40965_TrackInfoMetadataCallback implements com.mivorio.dev130378.app295281.MetadataCallback {

	final Radio40965 radio;
	final AudioItem item;

	Radio40965_TrackInfoMetadataCallback(Radio40965 r40965, AudioItem audioItem) {
		this.radio = r40965;
		this.item = audioItem;
	}

    @Override
    public final void onMetadata(TrackMetadata trackMetadata)
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;

        radio.trackTitle = this.item.title;
        // Null metadata still shows the dialog, with artist, album and year left empty.
        if(trackMetadata != null) {
            radio.trackArtist = trackMetadata.artist;
            radio.trackAlbum = trackMetadata.album;
            radio.trackYear = trackMetadata.year;
        } else 
        {
        	radio.trackArtist = "";
        	radio.trackAlbum = "";
        	radio.trackYear = "";
        }
        // trackShoutcast is blanked for every result.
        radio.trackShoutcast = "";
        radio.trackDescription = this.item.description;

        radio.trackInfoScrollY = 0;
        
        // The pending item is cleared once the flag is set.
        radio.showingTrackInfo = true;
        radio.trackInfoItem = null;
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    @Override
    public final void onError(String message, Throwable error)
    {
        // A file that cannot be read shows only its title and description.
        new Radio40965_TrackInfoErrorRunnable(radio, item).run();
    }
}
