/*
 * Failure Runnable for a Radio70132 track-info request; it keeps only the activity reference
 * because the message is the same for every item.
 */
package com.mivorio.dev130378.app295281;

import android.widget.Toast;

final class Radio70132_TrackInfoToastRunnable implements Runnable {
	final Radio70132 radio;

	Radio70132_TrackInfoToastRunnable(Radio70132 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Closes dialog 3 without opening dialog 2 and shows a toast instead.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
