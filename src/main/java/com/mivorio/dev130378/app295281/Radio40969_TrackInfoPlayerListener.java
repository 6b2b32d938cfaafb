/*
 * Relays a finished stream-info query for one item to Radio40969.showTrackInfo. On failure the
 * error text is kept on the screen only for codes -1 and -3.
 */
package com.mivorio.dev130378.app295281;

final class Radio40969_TrackInfoPlayerListener implements StreamInfoTask.PlayerListener {
	
	final Radio40969	radio;
	final AudioItem 		audioItem;

	Radio40969_TrackInfoPlayerListener(Radio40969 radio, AudioItem audioitem) {
		this.radio = radio;
		audioItem = audioitem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streaminfo) {
		// The item captured at construction goes back with the info.
		radio.showTrackInfo(audioItem, streaminfo);
	}

	/**
	 * Only codes -3 and -1 record the text; other codes are ignored.
	 */
	@Override
	public final void onError(String s, int i) {
		switch(i)
		{
		case -3: 
		case -1: 
			// The text passed with the error is kept on the activity as the last bad HTML.
			radio.lastBadHtml = s;
		}
	}
}
