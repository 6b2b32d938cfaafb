/*
 * Receives a stream-info lookup for one item and reports it to Radio70132: a result goes to
 * showTrackInfo with the item, and error statuses -3 and -1 store the accompanying text in
 * lastBadHtml.
 */
package com.mivorio.dev130378.app295281;

final class Radio70132_TrackInfoPlayerListener implements StreamInfoTask.PlayerListener {
	final Radio70132 radio;
	final AudioItem item;

	Radio70132_TrackInfoPlayerListener(Radio70132 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int status) {
		// Only error codes -3 and -1 keep the returned text; other codes are ignored.
		if (status == -3 || status == -1) {
			// Remember the text that came with these error codes.
			radio.lastBadHtml = html;
		}
	}
}
