/*
 * Fills the owner's track-info fields with only the item's own title and description, blanks
 * artist, album, year and the Shoutcast field, and shows dialog 2 after closing dialog 3 and
 * hiding the progress indicator. Radio174277_TrackInfoMetadataCallback.onError runs it, so a
 * failed read still ends with a dialog.
 */
package com.mivorio.dev130378.app295281;

final class Radio174277_TrackInfoErrorRunnable implements Runnable
{
    final Radio174277 radio;
    final AudioItem item;
    
    Radio174277_TrackInfoErrorRunnable(Radio174277 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        this.radio.hideTrackInfoProgress();
        // Unlike the metadata path, the dialog is prepared before the fields are filled, with
        // refreshTrackInfoViews applying them afterwards.
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.refreshTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        // The third label tells this fallback apart from the MediaMetadata path in the logged
        // event.
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
