/*
 * Ends a track info request that produced nothing. The screen's pending and track fields keep
 * whatever they held.
 */
package com.mivorio.dev130378.app295281;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying no track info could be had.
 */
final class Radio141612_TrackInfoToastRunnable implements Runnable {
	final Radio141612 radio;

	Radio141612_TrackInfoToastRunnable(Radio141612 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
