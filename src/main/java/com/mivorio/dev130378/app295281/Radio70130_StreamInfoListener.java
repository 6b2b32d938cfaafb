/*
 * Connects one StreamInfoTask lookup to Radio70130. The item is captured at construction so the
 * asynchronous result can be shown together with it; errors arrive with a code, and all but two
 * codes leave the activity unchanged.
 */
package com.mivorio.dev130378.app295281;

// Forwards stream info for an audio item to the radio screen and remembers the URL of failed lookups.
class Radio70130_StreamInfoListener implements StreamInfoTask.PlayerListener {

	private final Radio70130 owner;
private final AudioItem item;
	
	Radio70130_StreamInfoListener(Radio70130 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onStreamInfo(StreamInfo info) {
		owner.showTrackInfo(item, info);
	}
	
	@Override
	public void onError(String uri, int errorCode) {
		// Only error codes -1 and -3 record the URI; other codes are ignored.
		switch (errorCode) {
			case -1: 
			case -3:
				owner.lastBadHtml = uri;
				break;
		}
	}	
}
