package com.mivorio.dev130378.app295281;

/**
 * Fallback for a failed asset file descriptor; shows only the item's title and description.
 */
final class Radio141627_TrackInfoErrorRunnable implements Runnable {
    final Radio141627 this$0;
    final AudioItem val$item;
    
    Radio141627_TrackInfoErrorRunnable(final Radio141627 radio141627, final AudioItem val$item) {
        this.this$0 = radio141627;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.pendingTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        // The event label marks this path apart from the metadata path in analytics.
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
