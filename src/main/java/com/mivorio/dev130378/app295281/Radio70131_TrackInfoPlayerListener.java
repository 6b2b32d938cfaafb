/*
 * Connects a StreamInfoTask lookup for one item to Radio70131: a result goes straight to
 * showTrackInfo with the item, and an error leaves a trace only for statuses -3 and -1.
 */
package com.mivorio.dev130378.app295281;

final class Radio70131_TrackInfoPlayerListener implements StreamInfoTask.PlayerListener {
	final Radio70131 radio;
	final AudioItem item;
	
	Radio70131_TrackInfoPlayerListener(Radio70131 aRadio, AudioItem aItem) {
		radio = aRadio;
		item = aItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String url, final int status) {
		// Only codes -3 and -1 record the URL; every other status is ignored.
		switch (status) {
		case -3:
		case -1:
			radio.lastBadHtml = url;
			return;
		}
	}
}
