/*
 * Forwards a stream's status to Radio70141.showTrackInfo, which may get StreamInfo.empty() after
 * an error. For codes -3 and -1 it stores the string sent with the error, which StreamInfoTask
 * sets to the stream's URL.
 */
package com.mivorio.dev130378.app295281;

final class Radio70141_TrackInfoPlayerListener implements StreamInfoTask.PlayerListener {
	final Radio70141 radio;
	final AudioItem item;

	Radio70141_TrackInfoPlayerListener(Radio70141 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		Radio70141.showTrackInfo(this.radio, this.item, info);
	}

	@Override
	public final void onError(String html, int code) {
		// Only error codes -3 and -1 keep the returned html; every other code is ignored.
		if ((code != -3) && (code != -1))
			return;
		this.radio.lastBadHtml = html;
	}
}
