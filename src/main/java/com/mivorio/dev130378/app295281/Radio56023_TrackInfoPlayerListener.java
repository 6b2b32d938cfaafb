/*
 * Delivers a stream-info result for one item to Radio56023.showTrackInfo. On error, codes -1 and
 * -3 store the text in lastBadHtml, and every other code returns with no change.
 */
package com.mivorio.dev130378.app295281;

final class Radio56023_TrackInfoPlayerListener
    implements StreamInfoTask.PlayerListener
{

	final Radio56023 outer;
	final AudioItem item;
	
    Radio56023_TrackInfoPlayerListener  (Radio56023 paramRadio56023, AudioItem audioItem)
    {
    	outer = paramRadio56023;
    	item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo paramStreamInfo)
    {
        // The item captured at construction is passed along with the info.
        outer.showTrackInfo(item, paramStreamInfo);
    }

    @Override
    public final void onError(String paramString, int paramInt)
    {
        // Only these error codes keep the returned text
        switch (paramInt)
        {
        default:
            return;
        case -3:
        case -1:
            outer.lastBadHtml = paramString;
        }
    }
}
