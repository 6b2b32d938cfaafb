/*
 * Failure Runnable for Radio70131's track-info request: it takes no item, leaves the track-info
 * fields untouched and ends with a long unable_to_get_track_info toast.
 */
package com.mivorio.dev130378.app295281;

import android.widget.Toast;

final class Radio70131_ToastRunnable implements Runnable {
	final Radio70131 radio;
	
	Radio70131_ToastRunnable(Radio70131 aRadio) {
		radio = aRadio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast so it does not stay on screen after the failure.
		radio.removeDialog(3);
		Toast.makeText(radio, 
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
