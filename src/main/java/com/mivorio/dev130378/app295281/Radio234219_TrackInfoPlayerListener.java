/*
 * Connects a StreamInfoTask for one item to Radio234219. A result goes to showTrackInfo with the
 * stored item, and an error may store the returned HTML in lastBadHtml.
 */
package com.mivorio.dev130378.app295281;

/**
 * Forwards stream info for one item to the activity's track info display.
 */
final class Radio234219_TrackInfoPlayerListener implements StreamInfoTask.PlayerListener {
	final Radio234219 owner;
	final AudioItem item;

	Radio234219_TrackInfoPlayerListener(Radio234219 radio234219, AudioItem audioitem)
	{
		this.owner = radio234219;
		this.item = audioitem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streaminfo)
	{
		this.owner.showTrackInfo(item, streaminfo);
	}

	@Override
	public final void onError(String html, int what)
	{
		// Only codes -3 and -1 keep the returned HTML; other error codes are ignored.
		switch (what)
		{
			case -3:
			case -1:
				// No break is needed because this is the last statement in the switch; any other
				// code matches no case and leaves lastBadHtml as it was.
				this.owner.lastBadHtml = html;
		}
	}
}
