/*
 * Passes the stream info for one item back to Radio56022.showTrackInfo. On error the message goes
 * into lastBad7Html for statuses -1 and -3, and statuses 0, -2 and any other value leave it
 * unchanged.
 */
package com.mivorio.dev130378.app295281;

/**
 * Receives the stream info of a track.
 */
final class Radio56022_TrackInfoPlayerListener implements StreamInfoTask.PlayerListener {


	final Radio56022 owner;
	final AudioItem item;

	Radio56022_TrackInfoPlayerListener(Radio56022 radio56022, AudioItem audioitem) {
		owner = radio56022;
		item = audioitem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streaminfo) {
		owner.showTrackInfo(item, streaminfo);
	}

	@Override
	public final void onError(String s, int i) {
		// Only statuses -1 and -3 keep the message; all others are ignored.
		switch (i) {
			case -2:
			case 0:
			default:
				break;

			case -1:
				// The message is kept on the owner for later display.
				owner.lastBad7Html = s;
				break;
			case -3:
				owner.lastBad7Html = s;
				break;
		}

	}

}
