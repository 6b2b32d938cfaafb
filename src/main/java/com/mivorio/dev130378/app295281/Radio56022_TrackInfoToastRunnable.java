/*
 * Closes Radio56022's dialog 3 and shows a long toast saying track info is unavailable. No other
 * owner state changes.
 */
package com.mivorio.dev130378.app295281;

import android.widget.Toast;

final class Radio56022_TrackInfoToastRunnable implements Runnable {
	final Radio56022 owner;

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Dialog 3 is closed first; the duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}


	Radio56022_TrackInfoToastRunnable(Radio56022 radio56022) {
		owner = radio56022;
	}
	
}
