/*
 * Passes the result of a stream-info query back to Radio141618 for the one item given at
 * construction. A successful result goes straight to showTrackInfo. An error only records its
 * text, and only for two codes.
 */
package com.mivorio.dev130378.app295281;

/**
 * Passes loaded stream info to the radio screen for the chosen item.
 */
final class Radio141618_TrackInfoPlayerListener implements StreamInfoTask.PlayerListener {
    final Radio141618 radio;
    final AudioItem item;
    
    
    Radio141618_TrackInfoPlayerListener(Radio141618 radio, AudioItem audioitem) {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
        radio.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only these two error codes keep the message text; all other codes are ignored.
        switch (i) {
            case -3: 
            case -1: 
                radio.lastBadTrackInfoHtml = s;
                break;
        }
    }
}
