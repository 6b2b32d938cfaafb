/*
 * Sends stream info for one item to the activity's showTrackInfo. On error codes -1 and -3 it
 * stores the returned HTML in lastBadHtml, and ignores all other codes.
 */
package com.mivorio.dev130378.app295281;

final class Radio70129_TrackInfoCallback implements StreamInfoTask.PlayerListener {
	private final Radio70129 radio;
	private final AudioItem item;

	Radio70129_TrackInfoCallback(Radio70129 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String badHtml, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			radio.lastBadHtml = badHtml;
			break;
		default:
			break;
		}
	}	
}
