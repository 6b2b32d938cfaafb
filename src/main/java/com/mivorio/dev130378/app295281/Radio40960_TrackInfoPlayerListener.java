/*
 * onStreamInfo passes every result, whatever its value, straight to radio.showTrackInfo with the
 * captured item. onError never reports to the user and only overwrites radio.lastBadHtml, so after
 * several failures that field holds the text from the latest one with reason -3 or -1.
 */
package com.mivorio.dev130378.app295281;

/**
 * Forwards track info fetch results to the Radio40960 screen for the given audio item.
 */
final class Radio40960_TrackInfoPlayerListener implements StreamInfoTask.PlayerListener {
    
    final Radio40960 radio;

    final AudioItem audioItem;
    
    Radio40960_TrackInfoPlayerListener(Radio40960 theRadio, AudioItem theAudioItem) {
        radio = theRadio;
        audioItem = theAudioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo trackInfo) {
        radio.showTrackInfo(audioItem, trackInfo);        
    }

    @Override
    public final void onError(String html, int errorReason) {
        switch (errorReason) {
        // Error reasons -3 and -1 keep the returned HTML on the radio. All other reasons are
        // dropped.
        case -3:
            // fall through
        case -1:
            radio.lastBadHtml = html;
            break;
        default:
            // Ignore
        }
    }
}
