/*
 * Receives the metadata for one item on behalf of Radio56023. It writes that metadata, together
 * with the item's title and description, into the screen's track-info fields and opens dialog 2 in
 * place of dialog 3. Failures go to the error runnable, so the dialog opens with partial data
 * rather than not at all.
 */
package com.mivorio.dev130378.app295281;

final class Radio56023_TrackInfoMetadataCallback
    implements MetadataCallback
{

	final Radio56023 outer;
	final AudioItem item;
	
    Radio56023_TrackInfoMetadataCallback  (Radio56023 paramRadio56023, AudioItem audioItem)
    {
    	outer = paramRadio56023;
    	item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata paramTrackMetadata)
    {
        // Dialog 3 is dismissed and the info task is cleared before the fields are filled, so the
        // stream lookup cannot overwrite these media metadata values.
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.trackInfoTitle = item.title;

        // With no metadata the fields are set to empty strings rather than null, so the dialog
        // shows blanks and not stale values from an earlier track.
        if (paramTrackMetadata != null)
        {
            outer.trackInfoArtist = paramTrackMetadata.artist;
            outer.trackInfoAlbum = paramTrackMetadata.album;
            outer.trackInfoYear = paramTrackMetadata.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // The shoutcast field is always emptied on this path, whatever the metadata holds.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // The pending item is cleared only after the fields are set, just before the dialog opens.
        outer.pendingItem = null;
        outer.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    @Override
    public final void onError(String message, Throwable error)
    {
        // A file that cannot be read shows only its title and description.
        new Radio56023_TrackInfoErrorRunnable(outer, item).run();
    }
}
