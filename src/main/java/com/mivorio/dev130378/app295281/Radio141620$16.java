package com.mivorio.dev130378.app295281;

/**
 * Callback for a metadata lookup; it shows the track info dialog whether the lookup found data or
 * not.
 */
final class Radio141620$16 implements MetadataCallback
{
    final Radio141620 radio;
    final AudioItem item;

    Radio141620$16(Radio141620 r, AudioItem audioitem) {
        radio = r;
        item = audioitem;
    }

    @Override
	public final void onResult(TrackMetadata tm) {
        // Closes dialog 3 before dialog 2 is shown.
        radio.removeDialog(3);

        Radio141620.access$5200(radio);

        radio.trackInfoTitle = item.title;

        if(tm != null) {
            radio.trackInfoArtist = tm.artist;
            radio.trackInfoAlbum = tm.album;
            radio.trackInfoYear = tm.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio141620.access$5000(radio);

        // Set before showDialog so code that runs as the dialog is built sees it as showing.
        radio.showingTrackInfo = true;
        Radio141620.access$5400(radio);

        radio.showDialog(2);

        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
