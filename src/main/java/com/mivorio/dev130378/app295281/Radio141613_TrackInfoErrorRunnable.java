/*
 * Resets the screen's fetch state and fills its track fields from the item alone. It then opens
 * the info dialog and logs the error path under its own label.
 */
package com.mivorio.dev130378.app295281;

/**
 * The fallback for when metadata could not be read. It shows the dialog with only the item's title
 * and description.
 */
final class Radio141613_TrackInfoErrorRunnable implements Runnable {
    final Radio141613 outer;
    final AudioItem item;

    Radio141613_TrackInfoErrorRunnable(Radio141613 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Closes dialog 3 before showing the basic info in dialog 2.
        outer.removeDialog(3);
        // Both currentTask and currentItem are cleared, so no finished task or item is left marked
        // pending.
        outer.currentTask = null;
        outer.currentItem = null;
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        // The scroll offset goes back to 0, so the dialog opens at the top of this track's info.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
