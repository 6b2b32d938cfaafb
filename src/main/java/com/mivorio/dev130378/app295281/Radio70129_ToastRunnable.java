/*
 * Closes the track-info progress dialog and shows a long toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev130378.app295281;

import android.widget.Toast;

final class Radio70129_ToastRunnable implements Runnable {

	private final Radio70129 radio;
	
	Radio70129_ToastRunnable(Radio70129 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is the "get track info" progress dialog:
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
