/*
 * Relays the outcome of a StreamInfoTask lookup for one item to Radio70134: a result goes to
 * showTrackInfo, while an error stores its url argument in lastBadHtml only for reasons -3 and -1.
 */
package com.mivorio.dev130378.app295281;

final class Radio70134_TrackInfoPlayerListener implements StreamInfoTask.PlayerListener {

    final AudioItem item;

    final Radio70134 outer;

    Radio70134_TrackInfoPlayerListener(Radio70134 paramRadio70134, AudioItem audioitem) {

        outer = paramRadio70134;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {

        outer.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String url, int reason) {

        // Reason values -3 and -1 record the URL in lastBadHtml; other reasons are ignored.
        if(reason == -3 || reason == -1)
            outer.lastBadHtml = url;
    }
}
