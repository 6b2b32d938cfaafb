/*
 * Ties one StreamInfoTask request to the item captured at construction. onStreamInfo hands both to
 * outer.showTrackInfo, and onError writes outer.lastBadHtml only for -3 and -1, each new value
 * overwriting the last.
 */
package com.mivorio.dev130378.app295281;

/**
 * Records the failing HTML only for codes -3 and -1; other error codes are ignored.
 */
final class Radio40963_TrackInfoPlayerListener implements StreamInfoTask.PlayerListener {
	final Radio40963 outer;
	final AudioItem item;

	Radio40963_TrackInfoPlayerListener(Radio40963 radio40963, AudioItem item) {
		outer = radio40963;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String htmlError, int code) {
		switch (code) {
			case -3:
			case -1:
				outer.lastBadHtml = htmlError;
				break;
			default:
				break;
		}
	}
}
