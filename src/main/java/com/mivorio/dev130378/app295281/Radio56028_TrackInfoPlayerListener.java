/*
 * Listener connecting a StreamInfoTask to Radio56028 for one item. onStreamInfo passes the item
 * and result to showTrackInfo, and onError saves the text in lastBad7Html for codes -3 and -1.
 */
package com.mivorio.dev130378.app295281;

final class Radio56028_TrackInfoPlayerListener implements StreamInfoTask.PlayerListener {

	final Radio56028 radio;
	final AudioItem item;
	Radio56028_TrackInfoPlayerListener(Radio56028 radio, AudioItem aitem) {
		super();
		this.radio = radio;
		this.item = aitem;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		radio.showTrackInfo(item, info);
	}

	/**
	 * Only codes -3 and -1 keep the message; any other error code is ignored.
	 */
	@Override
	public final void onError(String s, int i) {
		switch (i) {
		case -3:
		case -1:
			// Keeps the error text from the stream lookup for later use by the radio.
			radio.lastBad7Html = s;
			break;
		}
	}
}
