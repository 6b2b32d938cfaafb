/*
 * Bridges a stream-info query back to the radio screen for one captured item. Success hands the
 * item and info to showTrackInfo, and failure leaves all dialog state alone.
 */
package com.mivorio.dev130378.app295281;

/**
 * Forwards stream info for one item to the radio screen; on failure it only records the html for
 * codes -3 and -1.
 */
final class Radio100682_TrackInfoPlayerListener implements StreamInfoTask.PlayerListener {
	final Radio100682 radio;
	final AudioItem item;

	Radio100682_TrackInfoPlayerListener(Radio100682 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		// The item captured at construction is passed along, not whatever is current when the
		// callback fires.
		radio.showTrackInfo(item, streamInfo);
	}

	/**
	 * No dialog is closed or opened on failure. Any other code leaves lastBadTrackInfoHtml at its
	 * previous value.
	 */
	@Override
	public final void onError(String html, int code) {
		// Only these two error codes keep the returned html
		if (code == -3 || code == -1)
			radio.lastBadTrackInfoHtml = html;
	}
}
