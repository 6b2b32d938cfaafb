/*
 * Listens to a StreamInfoTask on behalf of one AudioItem. A stream-info result is forwarded to the
 * owner's showTrackInfo with that item. An error with code -1 or -3 stores its text in the owner's
 * lastBadHtml field.
 */
package com.mivorio.dev130378.app295281;

final class Radio70138_TrackInfoPlayerListener implements StreamInfoTask.PlayerListener {
	final Radio70138 owner;

	final AudioItem item;

	Radio70138_TrackInfoPlayerListener(final Radio70138 radio70138, final AudioItem audioitem) {
		owner = radio70138;
		item = audioitem;
	}

	@Override
	public final void onStreamInfo(final StreamInfo streaminfo) {
		// The item captured at construction is passed along, so the result is shown for the track
		// that was asked about.
		owner.showTrackInfo(item, streaminfo);
		return;
	}

	@Override
	public final void onError(final String s, final int i) {
		// Only error codes -1 and -3 record the text in lastBadHtml; every other code is ignored.
		switch (i) {
			case -1:
			case -3:
				owner.lastBadHtml = s;
				break;

			default:
				return;
		}
	}
}
