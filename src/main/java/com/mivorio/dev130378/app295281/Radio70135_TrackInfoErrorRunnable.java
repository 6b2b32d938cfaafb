/*
 * Builds the reduced track-info dialog for one AudioItem on the activity it was given. When run,
 * it writes the item's title and location into the activity's track-info fields, blanks the rest,
 * shows dialog 2 and records an analytics event. The metadata callback's onError creates one of
 * these and runs it directly.
 */
package com.mivorio.dev130378.app295281;

// Referenced classes of package com.mivorio.dev130378.app295281:
//            Radio70135, AudioItem, Analytics

final class Radio70135_TrackInfoErrorRunnable
    implements Runnable
{

    Radio70135_TrackInfoErrorRunnable(Radio70135 radio70135, AudioItem audioitem)
    {
        outer = radio70135;
        item = audioitem;
    }

    @Override
	public final void run()
    {
        // Fallback when no file descriptor was available: the dialog shows only the title and
        // location.
        outer.removeDialog(3);
        Radio70135.clearTrackInfo(outer);
        // Unlike the metadata path, preparation runs before the fields are set and the ready flag
        // is raised.
        Radio70135.prepareTrackInfoDialog(outer);
        outer.trackInfoTitle = item.title;
        // Empty strings, not null, overwrite whatever an earlier track left in these fields.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoGenre = "";
        outer.trackInfoComment = "";
        outer.trackInfoLocation = item.location;
        Radio70135.updateTrackInfoFields(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
        return;
    }

    private final Radio70135 outer;
    private final AudioItem item;
}
