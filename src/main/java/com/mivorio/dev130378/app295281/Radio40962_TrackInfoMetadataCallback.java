/*
 * Turns a metadata result for one AudioItem into Radio40962's track-info fields and opens dialog
 * 2. onMetadata handles both a real result and null, while onError delegates to
 * Radio40962_TrackInfoErrorRunnable with the same item. On both paths pendingTrackTask and
 * pendingTrackItem end up null, trackInfoShoutcast is blank, title and description come from the
 * item, and the analytics label records which path ran.
 */
package com.mivorio.dev130378.app295281;

final class Radio40962_TrackInfoMetadataCallback
        implements MetadataCallback
{

    final Radio40962 radio;
    final AudioItem item;

    Radio40962_TrackInfoMetadataCallback(Radio40962 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        // Dialog 3 is dismissed before the track info dialog 2 is shown.
        radio.removeDialog(3);
        radio.pendingTrackTask = null;
        radio.trackInfoTitle = item.title;
        // With null metadata the fields are blanked so values from an earlier track are not shown.
        if(trackmetadata != null)
        {
            radio.trackInfoArtist = trackmetadata.artist;
            radio.trackInfoAlbum = trackmetadata.album;
            radio.trackInfoYear = trackmetadata.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The scroll offset goes back to 0 for every item before the dialog opens.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // Cleared after the fields are set, the reverse of the order in Radio40962_TrackInfoErrorRunnable.
        radio.pendingTrackItem = null;

        radio.showDialog(2);

        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    @Override
    public final void onError(String s, Throwable throwable)
    {
        // A file that cannot be read shows only its title and description.
        new Radio40962_TrackInfoErrorRunnable(radio, item).run();
    }
}
