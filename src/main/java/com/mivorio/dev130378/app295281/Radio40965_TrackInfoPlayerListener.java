/*
 * onStreamInfo passes the captured item and the result to radio.showTrackInfo. onError only
 * records s in radio.lastBadHtml, so repeated failures keep just the latest qualifying message and
 * nothing is shown to the user.
 */
package com.mivorio.dev130378.app295281;

/**
 * Listener for stream info requests on behalf of one item.
 */
final class Radio40965_TrackInfoPlayerListener implements com.mivorio.dev130378.app295281.StreamInfoTask.PlayerListener
{
	final Radio40965 radio;
	final AudioItem item;

	Radio40965_TrackInfoPlayerListener(Radio40965 radio, AudioItem audioitem)
    {
		this.radio = radio;
		this.item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
    	radio.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message; every other code is ignored.
        switch(i)
        {
        case -3: 
        case -1: 
            radio.lastBadHtml = s;
            break;
        }
    }
}
