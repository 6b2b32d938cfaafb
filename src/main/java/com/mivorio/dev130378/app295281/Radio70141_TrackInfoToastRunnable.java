/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.mivorio.dev130378.app295281;

import android.widget.Toast;

final class Radio70141_TrackInfoToastRunnable implements Runnable {
	final Radio70141 radio;

	Radio70141_TrackInfoToastRunnable(Radio70141 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}
}
