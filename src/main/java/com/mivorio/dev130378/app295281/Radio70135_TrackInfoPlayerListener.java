/*
 * Passes StreamInfoTask results for one AudioItem to the activity. A successful lookup goes with
 * the item to Radio70135.showStreamInfo, and an error only records its message.
 */
package com.mivorio.dev130378.app295281;

// Referenced classes of package com.mivorio.dev130378.app295281:
//            Radio70135, AudioItem, StreamInfoTask, StreamInfo

final class Radio70135_TrackInfoPlayerListener
    implements com.mivorio.dev130378.app295281.StreamInfoTask.PlayerListener
{

    Radio70135_TrackInfoPlayerListener(Radio70135 radio70135, AudioItem audioitem)
    {
        outer = radio70135;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        // The item captured at construction is passed along, so the result stays tied to the row
        // that was asked about.
        Radio70135.showStreamInfo(outer, item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only status codes -3 and -1 are stored as the stream status message; all other codes are
        // ignored.
        if(i != -3 && i != -1)
            return;
        else
            outer.streamStatusMessage = s;
    }

    private final Radio70135 outer;
    private final AudioItem item;
}
