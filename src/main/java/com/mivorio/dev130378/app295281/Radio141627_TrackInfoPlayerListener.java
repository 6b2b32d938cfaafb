/*
 * Relays one item's stream-info query to Radio141627. Success calls showTrackInfo with the item
 * bound at construction, so the result is always shown for the item the query was started for. An
 * error only updates lastBad7Html.
 */
package com.mivorio.dev130378.app295281;

/**
 * Listener bound to one audio item; stream info shows that item's details in the activity.
 */
final class Radio141627_TrackInfoPlayerListener implements StreamInfoTask.PlayerListener {
    final Radio141627 owner;
    final AudioItem item;
    
    Radio141627_TrackInfoPlayerListener(final Radio141627 radio141627, final AudioItem item) {
        this.owner = radio141627;
        this.item = item;
    }
    
    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        this.owner.showTrackInfo(this.item, streamInfo);
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Only error codes -3 and -1 keep their message; other codes leave lastBad7Html unchanged.
        if (n == -3 || n == -1) {
            this.owner.lastBad7Html = s;
        }
    }
}
