/*
 * Receives the result of a metadata lookup for one AudioItem and turns it into the activity's
 * track-info dialog. onMetadata copies the item's title and location, plus artist, album and genre
 * from the TrackMetadata, into the activity's fields, updates them, raises the ready flag, and
 * then shows dialog 2 and logs the event. onError hands the same activity and item to
 * Radio70135_TrackInfoErrorRunnable, which shows only the title and location.
 */
package com.mivorio.dev130378.app295281;

// Referenced classes of package com.mivorio.dev130378.app295281:
//            Radio70135, AudioItem, TrackMetadata, TrackMetadataListener, Analytics

final class Radio70135_TrackInfoMetadataCallback
    implements MetadataCallback
{

    Radio70135_TrackInfoMetadataCallback(Radio70135 radio70135, AudioItem audioitem)
    {
        outer = radio70135;
        item = audioitem;
    }

    @Override
	public final void onMetadata(TrackMetadata trackmetadata)
    {
        // Dialog 3 is removed before dialog 2 is shown; without this both would be on screen.
        outer.removeDialog(3);
        Radio70135.clearTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        // Without metadata the fields are set to empty strings so values from an earlier track are
        // not shown.
        if(trackmetadata != null)
        {
            // The metadata strings are copied as they are, so a null artist, album or genre inside
            // a non-null TrackMetadata stays null rather than becoming empty.
            outer.trackInfoArtist = trackmetadata.artist;
            outer.trackInfoAlbum = trackmetadata.album;
            outer.trackInfoGenre = trackmetadata.genre;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoGenre = "";
        }
        // The comment field is cleared on both branches. Only artist, album and genre are taken
        // from the metadata.
        outer.trackInfoComment = "";
        outer.trackInfoLocation = item.location;
        Radio70135.updateTrackInfoFields(outer);
        // The ready flag is set only after all fields are filled, so prepareTrackInfoDialog and
        // showDialog see complete data.
        outer.trackInfoReady = true;
        Radio70135.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
        return;
    }

    @Override
    public final void onError(String message, Throwable error)
    {
        // A file that cannot be read shows only its title and location.
        new Radio70135_TrackInfoErrorRunnable(outer, item).run();
    }

    private final Radio70135 outer;
    private final AudioItem item;
}
