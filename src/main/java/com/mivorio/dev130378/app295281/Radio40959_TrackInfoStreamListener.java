/*
 * Links one StreamInfoTask request to Radio40959. The item captured at construction is passed with
 * the result to owner.showTrackInfo, so the result is always reported against the item that was
 * requested, even if another request has started since.
 */
package com.mivorio.dev130378.app295281;

/**
 * Reports fetched stream info to the owner; some errors remember the track URL in the owner's
 * lastBadTrackInfoHtml.
 */
final class Radio40959_TrackInfoStreamListener implements StreamInfoTask.PlayerListener {
    private final Radio40959 owner;
    private final AudioItem item;

    Radio40959_TrackInfoStreamListener(Radio40959 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onStreamInfo(StreamInfo info) {
        owner.showTrackInfo(item, info);
    }
    @Override
    public final void onError(String trackURL, int rc) {
        // Only return codes -3 and -1 record the URL; other error codes are ignored.
        if(rc == -3 || rc == -1) {
            owner.lastBadTrackInfoHtml = trackURL;
        }
    }

}
