/*
 * Binds a StreamInfoTask request to one item. onStreamInfo passes that item and the result to
 * radio.showTrackInfo, while onError changes only radio.lastBadTrackInfoHtml and never touches
 * dialogs.
 */
package com.mivorio.dev130378.app295281;

final class Radio40962_TrackInfoPlayerListener
        implements StreamInfoTask.PlayerListener
{

    final Radio40962 radio;
    final AudioItem item;

    Radio40962_TrackInfoPlayerListener(Radio40962 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        radio.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the message as the last bad track info; other errors are
        // ignored here.
        if(i == -3 || i == -1)
            radio.lastBadTrackInfoHtml = s;
    }
}
