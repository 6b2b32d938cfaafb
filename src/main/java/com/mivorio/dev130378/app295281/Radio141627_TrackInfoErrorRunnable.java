/*
 * Fallback for Radio141627 after an item's file could not be read. It removes dialog 3 and drops
 * the pending task and item. It then fills the track-info fields with only the item's title and
 * description, opens dialog 2 and logs the error path.
 */
package com.mivorio.dev130378.app295281;

/**
 * Fallback for a failed asset file descriptor; shows only the item's title and description.
 */
final class Radio141627_TrackInfoErrorRunnable implements Runnable {
    final Radio141627 owner;
    final AudioItem item;
    
    Radio141627_TrackInfoErrorRunnable(final Radio141627 radio141627, final AudioItem item) {
        this.owner = radio141627;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // An offset of 0 opens the dialog at its top instead of at an earlier item's offset.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        // The event label marks this path apart from the metadata path in analytics.
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
