/*
 * Runnable for a failed track-info request on Radio40969: it removes dialog 3 and shows a long
 * failure toast.
 */
package com.mivorio.dev130378.app295281;

import android.widget.Toast;

final class Radio40969_TrackInfoToastRunnable implements Runnable {
	
	final Radio40969	radio;

	Radio40969_TrackInfoToastRunnable(Radio40969 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// Dialog 3 is closed before telling the user track info is unavailable; 1 is the long
		// toast duration.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
