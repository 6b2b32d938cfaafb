/*
 * Relays a stream info query for one audio item to Radio243295: a result goes straight to
 * showTrackInfo, while an error only records the raw response for two codes.
 */
package com.mivorio.dev130378.app295281;

/**
 * Passes stream info to the radio screen and keeps the raw text for the error codes it recognises.
 */
final class Radio243295_TrackInfoPlayerListener implements StreamInfoTask.PlayerListener {
	final Radio243295 radio;
	final AudioItem item;
    
	Radio243295_TrackInfoPlayerListener (Radio243295 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String rawStreamInfo, int error) {
		switch(error) {
		// Only errors -3 and -1 keep the raw response in lastBadHtml; the other codes leave it
		// unchanged.
		case -3:
		case -1:
			radio.lastBadHtml = rawStreamInfo;
			break;
		default:
			// No dialog is closed or shown on an error here.
			break;
		}
	}

}
