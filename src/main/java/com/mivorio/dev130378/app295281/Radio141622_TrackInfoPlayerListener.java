/*
 * Per-item listener for Radio141622's stream-info query. Success calls showTrackInfo with the
 * bound item. An error's text is saved to lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev130378.app295281;

final class Radio141622_TrackInfoPlayerListener implements StreamInfoTask.PlayerListener {

	private final AudioItem item;
	private final Radio141622 owner;

	Radio141622_TrackInfoPlayerListener(Radio141622 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String errorHandler, int errorCode) {
		// Only error codes -3 and -1 store the handler string on the owner; other codes are
		// ignored.
		if (errorCode == -3 || 
			errorCode == -1) {
			owner.lastBadHtml = errorHandler;
		}
	}
}
