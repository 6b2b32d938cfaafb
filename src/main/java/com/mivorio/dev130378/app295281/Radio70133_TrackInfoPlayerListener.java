/*
 * Adapter from StreamInfoTask's listener interface to Radio70133 for one audio item: results are
 * passed to showTrackInfo together with the item, and failures are filtered by code before
 * anything is stored.
 */
package com.mivorio.dev130378.app295281;

final class Radio70133_TrackInfoPlayerListener implements StreamInfoTask.PlayerListener {
	final Radio70133 radio;
	final AudioItem audioItem;
	
	Radio70133_TrackInfoPlayerListener(Radio70133 radio, final AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo trackInfo) {
		radio.showTrackInfo(audioItem, trackInfo);
	}

	/**
	 * Only the -1 and -3 result codes keep the HTML; every other code leaves lastBadHtml as it
	 * was.
	 */
	@Override
	public final void onError(String html, int urlResourceId) {
		switch (urlResourceId) {
			case -3:
				// Fall-through
			case -1:
				radio.lastBadHtml = html;
				break;
		}
	}
}
