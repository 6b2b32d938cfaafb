package com.mivorio.dev130378.app295281;

final class Radio70134$16 implements MetadataCallback {

    final AudioItem item;
    final Radio70134 outer;

    Radio70134$16(Radio70134 paramRadio70134, AudioItem audioitem) {

        outer = paramRadio70134;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoReady(TrackMetadata trackmetadata) {

        // Dialog 3 is dismissed before dialog 2 shows the track info.
        outer.removeDialog(3);
        Radio70134.access$5200(outer);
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

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio70134.access$5000(outer);
        outer.showingTrackInfo = true;
        Radio70134.access$5400(outer);
        outer.showDialog(2);
        // The event label records that the info came from media metadata.
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
