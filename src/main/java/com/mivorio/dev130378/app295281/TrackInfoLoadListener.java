/*
 * Passes one item's stream info to showTrackInfo and, on error, keeps the returned HTML only for
 * results -3 and -1.
 */
package com.mivorio.dev130378.app295281;

final class TrackInfoLoadListener implements StreamInfoTask.PlayerListener {

    final Radio141614 radio;
    final AudioItem item;

    TrackInfoLoadListener(final Radio141614 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(final String html, final int result) {
        switch (result) {
            case -3:
            // -3 falls through to -1, and both fall through to the break.
            case -1:
                radio.lastBadHtml = html;
            default:
                break;
        }
    }

}
