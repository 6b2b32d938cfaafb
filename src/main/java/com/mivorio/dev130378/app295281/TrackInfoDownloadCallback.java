/*
 * Passes stream info fetched for one AudioItem to the owning Radio141613 to display, and keeps the
 * error text only for two specific codes.
 */
package com.mivorio.dev130378.app295281;

final class TrackInfoDownloadCallback implements StreamInfoTask.PlayerListener {
    final Radio141613 outer;
    final AudioItem item;

    TrackInfoDownloadCallback(Radio141613 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String error, int http) {
        // only these two error codes keep the returned text
        if (http == -3 || http == -1) {
            outer.lastBadHtml = error;
        }
    }
}
