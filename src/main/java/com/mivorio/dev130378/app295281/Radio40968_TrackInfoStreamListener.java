/*
 * Forwards the result of a stream-info query for one audio item to its Radio40968 screen. A
 * failure changes only the screen's lastBadHtml field, and only for status codes -1 and -3.
 */
package com.mivorio.dev130378.app295281;

final class Radio40968_TrackInfoStreamListener implements StreamInfoTask.PlayerListener {
	final Radio40968 owner;
	final AudioItem item;
	Radio40968_TrackInfoStreamListener(final Radio40968 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		owner.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(final String responseText, final int statusCode) {
        // Only status codes -1 and -3 keep the response text; other errors are dropped.
        switch (statusCode) {
        case -1:
        case -3: {
        	owner.lastBadHtml = responseText;
        	break;
        }
        }
	}
}
