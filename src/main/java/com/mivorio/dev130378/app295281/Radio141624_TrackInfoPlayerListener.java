/*
 * Bound to one item, this listener relays a successful stream-info query to
 * Radio141624.showTrackInfo. On failure it records the reported text in lastBadHtml, but only for
 * states -3 and -1.
 */
package com.mivorio.dev130378.app295281;

/**
 * Callback that receives the stream info for an audio item.
 */
final class Radio141624_TrackInfoPlayerListener implements StreamInfoTask.PlayerListener
{
	final Radio141624 radio;
	final AudioItem item;

	Radio141624_TrackInfoPlayerListener(Radio141624 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info)
	{
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String status, int state)
	{
		// Only states -3 and -1 record the status text; other states are ignored.
		if (state == -3 || state == -1)
		{
			// keep the status text reported for these states
			radio.lastBadHtml = status;
		}
	}
}
