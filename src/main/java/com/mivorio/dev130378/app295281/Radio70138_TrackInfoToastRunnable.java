/*
 * Removes the owning Radio70138's dialog 3 and shows a long unable_to_get_track_info toast, with
 * the owner as the toast's context.
 */
package com.mivorio.dev130378.app295281;

import android.widget.Toast;

final class Radio70138_TrackInfoToastRunnable implements Runnable {
	final Radio70138 owner;

	Radio70138_TrackInfoToastRunnable(final Radio70138 radio70138) {
		owner = radio70138;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed before the long toast appears, so it is not left on screen after
		// the failure.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
