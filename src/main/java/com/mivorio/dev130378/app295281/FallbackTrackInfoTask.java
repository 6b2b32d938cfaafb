package com.mivorio.dev130378.app295281;

/**
 * Shows the track-info dialog with only the item's title and description when metadata cannot be
 * read.
 */
final class FallbackTrackInfoTask implements Runnable {
    private final Radio40959 owner;
    private final AudioItem item;

    FallbackTrackInfoTask(Radio40959 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // Unlike the metadata path, this prepares the dialog before the fields are filled in.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
