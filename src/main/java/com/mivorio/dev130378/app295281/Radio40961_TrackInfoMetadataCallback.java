/*
 * Per-item metadata callback for Radio40961. A delivered result, null or not, fills the track-info
 * fields and opens dialog 2 with the "MediaMetadata" label. A failure is passed with the same item
 * to Radio40961_TrackInfoErrorRunnable. pendingTask is nulled at the start of onMetadata and
 * pendingItem just before showDialog(2), so both are null whichever path runs.
 */
package com.mivorio.dev130378.app295281;

final class Radio40961_TrackInfoMetadataCallback implements MetadataCallback {

    Radio40961_TrackInfoMetadataCallback(Radio40961 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata pMetaData)
    {
        // Dialog 3 is dismissed before dialog 2, which shows the track info, is opened.
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.trackInfoTitle = item.title;
        // With null metadata the fields are blanked, so values from an earlier track are not
        // shown.
        if (pMetaData != null)
        {
            radio.trackInfoArtist = pMetaData.artist;
            radio.trackInfoAlbum = pMetaData.album;
            radio.trackInfoYear = pMetaData.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // trackInfoScrollY is reset to 0 for every item, as on the error path.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingItem = null;
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    @Override
    public final void onError(String pMessage, Throwable pError)
    {
        // A file that cannot be read shows only its title and description.
        new Radio40961_TrackInfoErrorRunnable(radio, item).run();
    }

    final Radio40961 radio;
    final AudioItem item;
}
