/*
 * Delivers a StreamInfoTask result for one item to Radio234218.showTrackInfo. On failure it
 * records the message in lastBadHtml only for tags -3 and -1.
 */
package com.mivorio.dev130378.app295281;

final class Radio234218_StreamInfoListener implements com.mivorio.dev130378.app295281.StreamInfoTask.PlayerListener {
	final Radio234218 owner;
	final AudioItem item;
	Radio234218_StreamInfoListener(Radio234218 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onStreamInfo(StreamInfo v
			) {
		// The item stored at construction is the one passed with the result.
		owner.showTrackInfo(item, v);
	}

	@Override
	public final void onError(String mess, int tag) {
		// Only tags -3 and -1 keep the message, as the last bad HTML; other error tags are
		// ignored.
		if (tag == -3
				|| tag == -1) {
			owner.lastBadHtml = mess;
		}
	}
};
