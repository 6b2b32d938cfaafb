/*
 * Title-only track-info fallback for Radio70134, run directly by
 * Radio70134_TrackInfoMetadataCallback.onError. It clears the pending task and item before filling
 * the fields, sets showingTrackInfo and opens dialog 2, so the user still sees the item's title
 * and description when its tags cannot be read.
 */
package com.mivorio.dev130378.app295281;

final class Radio70134_TrackInfoErrorRunnable
        implements Runnable
{

    final AudioItem item;
    final Radio70134 outer;

    Radio70134_TrackInfoErrorRunnable(Radio70134 paramRadio70134, AudioItem audioitem)
    {

        outer = paramRadio70134;
        item = audioitem;
    }

    @Override
    public final void run()
    {

        // Shows only the item's own title and description, blanking fields another track may have
        // filled.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        // The event label records that this path followed an error.
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
