/*
 * Receives the stream info query for one audio item on behalf of Radio243296: a result goes to
 * showTrackInfo, and for two error codes the raw HTML is kept in lastBadHtml.
 */
package com.mivorio.dev130378.app295281;

final class Radio243296_TrackInfoPlayerListener implements StreamInfoTask.PlayerListener {
    final Radio243296 radio;
    final AudioItem item;
    Radio243296_TrackInfoPlayerListener(Radio243296 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int error) {
        // Only error codes -3 and -1 keep the returned HTML; every other error is ignored.
        if (error == -3 || error == -1)
            radio.lastBadHtml = html;
    }
}
