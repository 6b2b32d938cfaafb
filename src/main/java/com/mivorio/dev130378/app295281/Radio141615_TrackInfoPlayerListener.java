/*
 * Listener that forwards stream info for one audio item to the owner's static showTrackInfo, and
 * keeps error text only for some codes.
 */
package com.mivorio.dev130378.app295281;

final class Radio141615_TrackInfoPlayerListener implements StreamInfoTask.PlayerListener {
    final AudioItem item;
    final Radio141615 owner;

    Radio141615_TrackInfoPlayerListener(Radio141615 radio141615, AudioItem audioItem) {
        this.owner = radio141615;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Radio141615.showTrackInfo(this.owner, this.item, streamInfo);
    }

    /**
     * Codes -3 and -1 keep the returned text as lastBadHtml; every other code is ignored.
     */
    @Override
    public final void onError(String str, int i) {
        // Any other code, such as -2, returns without touching lastBadHtml, so its earlier value
        // stays.
        switch (i) {
            case -3:
            case -1:
                this.owner.lastBadHtml = str;
                return;
            default:
                return;
        }
    }
}
