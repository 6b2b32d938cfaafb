/*
 * Runnable that swaps dialog 3 for dialog 2 showing only the audio item's title and description
 * when its metadata cannot be read. It uses the owner's static helpers to drop the pending task
 * and item before it fills the track info fields.
 */
package com.mivorio.dev130378.app295281;

final class Radio141615_TrackInfoErrorRunnable implements Runnable {
    final AudioItem item;
    final Radio141615 owner;

    Radio141615_TrackInfoErrorRunnable(Radio141615 radio141615, AudioItem audioItem) {
        this.owner = radio141615;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Radio141615.clearTrackInfoTask(this.owner);
        Radio141615.clearPendingItem(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // Artist, album, year and Shoutcast text are blanked so nothing from a track shown earlier
        // stays in the fields.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Radio141615.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        // The event label marks this path apart from the MediaMetadata path in analytics.
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
