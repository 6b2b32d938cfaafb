/*
 * Closes dialog 3 on the given activity and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev130378.app295281;

import android.widget.Toast;

final class ToastErrorTask implements Runnable {
	final Radio243295 radio;
    
	ToastErrorTask(Radio243295 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(
				radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
