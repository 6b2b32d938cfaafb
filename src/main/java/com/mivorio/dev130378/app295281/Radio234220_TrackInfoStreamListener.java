/*
 * Bridges a StreamInfoTask's callbacks to the activity for one item: stream info goes to
 * showStreamTrackInfo together with that item, and qualifying errors are stored as text on the
 * activity.
 */
package com.mivorio.dev130378.app295281;

/**
 * Forwards stream info to the activity and keeps error text only for message types -3 and -1.
 */
final class Radio234220_TrackInfoStreamListener
	implements StreamInfoTask.PlayerListener {
	private final Radio234220 activity;
	private final AudioItem item;
	Radio234220_TrackInfoStreamListener(Radio234220 radio, AudioItem thisItem) {
		activity = radio;
		item = thisItem;
	}
	@Override public final void onStreamInfo(StreamInfo streamInfo) {
		activity.showStreamTrackInfo(item, streamInfo);
	}
	@Override public final void onError(String strErrorText, int intMessageType) {
		switch (intMessageType) {
			// Other message types are dropped, leaving streamErrorText unchanged.
			case -3:
			case -1:
				// Overwrites any earlier value, so a later -3 or -1 error replaces the text of a
				// previous one.
				activity.streamErrorText = strErrorText;
				break;
		}
	}
}
