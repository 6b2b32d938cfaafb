/*
 * Ends a failed Radio234218 track-info lookup by closing dialog 3 and showing a long
 * unable_to_get_track_info toast, with owner as the Context.
 */
package com.mivorio.dev130378.app295281;

import android.widget.Toast;

final class Radio234218_ToastErrorRunnable implements Runnable {
	final Radio234218 owner;
	Radio234218_ToastErrorRunnable(Radio234218 owner) {
		this.owner = owner;
	}
	public final void run() {
		// Removes dialog 3 before showing the toast, so both are not displayed together.
		owner.removeDialog(3);
		Toast.makeText(
				owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
};
