/*
 * Runnable for the no-track-info case on Radio141622: it removes dialog 3, then shows a long toast
 * with the unable-to-get-track-info message.
 */
package com.mivorio.dev130378.app295281;

import android.widget.Toast;

final class Radio141622_ToastRunnable implements Runnable {
	
	private final Radio141622 owner;

	Radio141622_ToastRunnable(Radio141622 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
