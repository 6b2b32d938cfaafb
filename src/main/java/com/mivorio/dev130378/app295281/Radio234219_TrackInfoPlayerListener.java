package com.mivorio.dev130378.app295281;

/**
 * Forwards stream info for one item to the activity's track info display.
 */
final class Radio234219_TrackInfoPlayerListener implements StreamInfoTask.PlayerListener {
	final Radio234219 this$0;
	final AudioItem val$item;

	Radio234219_TrackInfoPlayerListener(Radio234219 radio234219, AudioItem audioitem)
	{
		this.this$0 = radio234219;
		this.val$item = audioitem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streaminfo)
	{
		this.this$0.showTrackInfo(val$item, streaminfo);
	}

	@Override
	public final void onError(String html, int what)
	{
		// Only codes -3 and -1 keep the returned HTML; other error codes are ignored.
		switch (what)
		{
			case -3:
			case -1:
				this.this$0.lastBadHtml = html;
		}
	}
}
