/*
 * Runnable holding only the Radio70130 activity, because the failure message is the same whichever
 * item was asked for; unlike the error fallback, it leaves the track-info fields untouched.
 */
package com.mivorio.dev130378.app295281;

import android.widget.Toast;

// Dismisses the progress dialog and tells the user that no track info is available.
class Radio70130_TrackInfoToastRunnable implements Runnable {

	private final Radio70130 owner;
	
	Radio70130_TrackInfoToastRunnable(Radio70130 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// Dialog 3 is removed here too, so no dialog stays open behind the toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
