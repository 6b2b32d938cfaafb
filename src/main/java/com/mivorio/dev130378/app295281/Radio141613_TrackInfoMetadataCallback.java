/*
 * Turns the outcome of a metadata lookup for one captured item into the screen's dialog state,
 * then shows dialog 2. A failed lookup falls through to the error runnable.
 */
package com.mivorio.dev130378.app295281;

/**
 * Shows the track info dialog using embedded media metadata. If there is no metadata, it falls
 * back to the item's own title and description.
 */
final class Radio141613_TrackInfoMetadataCallback implements MetadataCallback {
    final Radio141613 outer;
    final AudioItem item;

    Radio141613_TrackInfoMetadataCallback(Radio141613 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata meta) {
        // Dialog 3 is closed before dialog 2 is shown.
        outer.removeDialog(3);
        // currentTask is cleared at once, but currentItem is cleared only after every dialog field
        // is set.
        outer.currentTask = null;
        outer.trackTitle = item.title;
        if (meta != null) {
            outer.trackArtist = meta.artist;
            outer.trackAlbum = meta.album;
            outer.trackYear = meta.year;
        } else {
            // Empty strings rather than null, so that the dialog gets text.
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        // Embedded metadata carries no stream details, so the shoutcast section is always blanked
        // on this path.
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.currentItem = null;
        outer.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    /** A file that cannot be read gets the same title-only dialog as one that cannot be opened. */
    @Override
    public final void onError(String message, Throwable error) {
        // The fallback runs directly on the thread that delivered onError instead of being posted.
        new Radio141613_TrackInfoErrorRunnable(outer, item).run();
    }
}
