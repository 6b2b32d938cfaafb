/*
 * Opens the track-info dialog with only the item's title and description, leaving artist, album,
 * year and Shoutcast empty. MetadataLoadCallback runs it when reading metadata fails.
 */
package com.mivorio.dev130378.app295281;

final class UnavailableInfoRunnable implements Runnable {
    final Radio56024 owner;

    final AudioItem item;
    
    UnavailableInfoRunnable(final Radio56024 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.displayMetadataThumbnail();
        // Here the controls are updated before showingTrackInfo becomes true, the reverse of the
        // order in MetadataLoadCallback.
        owner.updateTrackInfoControls();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoText();
        
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logEvent("Radio",
                "Show Track Info", "Error (AssetFileDescriptor)");
        
    }

}
