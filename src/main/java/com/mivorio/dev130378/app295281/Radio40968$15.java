package com.mivorio.dev130378.app295281;

final class TrackInfoStreamListener implements StreamInfoFetcher.PlayerListener {
	final Radio40968 owner;
	final AudioItem item;
	TrackInfoStreamListener(final Radio40968 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		Radio40968.access$3100(owner, item, streamInfo);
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
