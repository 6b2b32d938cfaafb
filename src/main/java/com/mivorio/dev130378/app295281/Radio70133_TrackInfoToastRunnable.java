/*
 * Ends a failed Radio70133 track-info request without any info dialog, using only the activity and
 * a long unable_to_get_track_info toast.
 */
package com.mivorio.dev130378.app295281;

import android.widget.Toast;

final class Radio70133_TrackInfoToastRunnable implements Runnable {
	final Radio70133 radio;
	
	Radio70133_TrackInfoToastRunnable(Radio70133 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is closed before the toast is shown, so it does not stay open after the
		// failure.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
