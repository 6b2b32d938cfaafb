/*
 * Links a StreamInfoTask for one AudioItem back to its Radio174277 owner. A successful result goes
 * straight to showTrackInfo with the item, and a failure may store the returned HTML in
 * lastBadHtml.
 */
package com.mivorio.dev130378.app295281;

final class Radio174277_TrackInfoPlayerListener implements StreamInfoTask.PlayerListener
{
    final Radio174277 radio;
    final AudioItem item;
    
    Radio174277_TrackInfoPlayerListener(Radio174277 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        // The item stored at construction is the one passed along with the result.
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String htmlSource, int reason)
    {
        // Only failure codes -3 and -1 keep the page source; other reasons leave lastBadHtml
        // unchanged.
        if (reason == -3 || reason == -1) {
            radio.lastBadHtml = htmlSource;
        }
    }
}
