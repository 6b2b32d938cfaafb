/*
 * Per-item listener for a StreamInfoTask on Radio56027. A result is forwarded with the captured
 * item to showTrackInfo. An error with status -3 or -1 stores its html in lastBadHtml, and other
 * statuses are dropped.
 */
package com.mivorio.dev130378.app295281;

final class Radio56027_TrackInfoPlayerListener implements StreamInfoTask.PlayerListener {

    @Override // com.mivorio.dev130378.app295281.StreamInfoTask.PlayerListener
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override // com.mivorio.dev130378.app295281.StreamInfoTask.PlayerListener
    public final void onError(String html, int status) {
        // Only these two failure statuses keep the returned text.
        if (status == -3 || status == -1) {
            radio.lastBadHtml = html;
        }
    }

    final AudioItem item;
    final Radio56027 radio;

    Radio56027_TrackInfoPlayerListener(Radio56027 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
}
