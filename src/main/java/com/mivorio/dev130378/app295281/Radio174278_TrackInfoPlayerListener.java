/*
 * Forwards a finished StreamInfoTask result for one item to Radio174278.showTrackInfo. For error
 * codes -3 and -1 only, it saves the returned HTML in lastBadHtml.
 */
package com.mivorio.dev130378.app295281;

final class Radio174278_TrackInfoPlayerListener implements StreamInfoTask.PlayerListener {
    Radio174278_TrackInfoPlayerListener(Radio174278 _radio, AudioItem _item) {
        radio = _radio;
        item = _item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String errHtml, int error) {
        // Keep the returned HTML only for these two error codes
        switch (error) {
            case -3:
            case -1:
                radio.lastBadHtml = errHtml;
                // Any other code falls out of the switch and leaves lastBadHtml unchanged.
                break;
        }
    }

    final Radio174278 radio;
    final AudioItem item;
}
