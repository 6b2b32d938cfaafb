/*
 * Runnable for a failed track-info request: it closes the owner's dialog 3 and shows a long toast
 * with the unable_to_get_track_info message. It changes no other owner state.
 */
package com.mivorio.dev130378.app295281;

import android.widget.Toast;

final class Radio40968_UnableToGetTrackInfoRunnable implements Runnable {
	final Radio40968 owner;
	Radio40968_UnableToGetTrackInfoRunnable(final Radio40968 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed before the toast, so it does not stay open after the failure.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
