/*
 * Routes a stream info query for one item back to Radio70140. A result is forwarded to
 * showTrackInfo. An error only stores the returned text in lastBadHtml, and only for codes -1 and
 * -3.
 */
package com.mivorio.dev130378.app295281;

final class Radio70140_TrackInfoPlayerListener
    implements StreamInfoTask.PlayerListener
{

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        // Forwards the stream info together with the item this listener was created for.
        radio.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch(i)
        {
        // Only error codes -1 and -3 keep the text in lastBadHtml; other codes are ignored.
        case -1: 
        case -3: 
            radio.lastBadHtml = s;
            break;
        }
    }

    Radio70140_TrackInfoPlayerListener(Radio70140 radio70140, AudioItem audioitem)
    {
        radio = radio70140;
        item = audioitem;
    }

    private final Radio70140 radio;
    private final AudioItem item;
}
