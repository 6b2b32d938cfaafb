/*
 * Forwards a StreamInfoTask result for the captured item to radio.showTrackInfo. onError leaves
 * radio.lastBadHtml unchanged unless the code is -3 or -1, in which case the newest URL replaces
 * the previous one.
 */
package com.mivorio.dev130378.app295281;

final class Radio40961_TrackInfoPlayerListener implements StreamInfoTask.PlayerListener {

    Radio40961_TrackInfoPlayerListener(Radio40961 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo pTrackInfo)
    {
        radio.showTrackInfo(item, pTrackInfo);
    }

    @Override
    public final void onError(String pUrl, int pErrCode)
    {
        // Only error codes -3 and -1 record the URL; all other codes are ignored.
        if (pErrCode != -3 && pErrCode != -1)
            return;
        radio.lastBadHtml = pUrl;
    }

    final Radio40961 radio;
    final AudioItem item;
}
