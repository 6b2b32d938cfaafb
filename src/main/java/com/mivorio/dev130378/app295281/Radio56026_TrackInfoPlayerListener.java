/*
 * Connects a StreamInfoTask to Radio56026 for one item. Results go straight to showTrackInfo with
 * the item captured at construction. Failures with code -3 or -1 save their message in
 * lastBadTrackInfoHtml on the owner.
 */
package com.mivorio.dev130378.app295281;

/**
 * Listener that forwards stream info for one audio item to its Radio56026 instance.
 */
final class Radio56026_TrackInfoPlayerListener
        implements StreamInfoTask.PlayerListener {
    final Radio56026 radio;
    final AudioItem  item;
    
    Radio56026_TrackInfoPlayerListener(Radio56026 outer, AudioItem audioItem) {
        radio = outer; item = audioItem;
    }
    
    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }
    
    // Remember the message only for the error codes -3 and -1.
    @Override
    public final void onError(String message, int errorCode) {
    	// Any other error code is dropped without touching lastBadTrackInfoHtml.
    	if ((errorCode == -3) 
    			|| (errorCode == -1)){
    		radio.lastBadTrackInfoHtml = message;
    	}
    }
}
