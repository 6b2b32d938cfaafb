package com.mivorio.dev130378.app295281;

final class Radio141615_TrackInfoErrorRunnable implements Runnable {
    final AudioItem val$item;
    final Radio141615 this$0;

    Radio141615_TrackInfoErrorRunnable(Radio141615 radio141615, AudioItem audioItem) {
        this.this$0 = radio141615;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio141615.clearTrackInfoTask(this.this$0);
        Radio141615.clearPendingItem(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Radio141615.resetTrackInfoScroll(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        // The event label marks this path apart from the MediaMetadata path in analytics.
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
