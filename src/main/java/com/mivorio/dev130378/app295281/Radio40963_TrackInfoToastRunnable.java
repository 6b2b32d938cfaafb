/*
 * Leaves every track-info field, pendingLoad and pendingItem unchanged and logs nothing. Only
 * dialog 3 is removed before the long toast is shown with outer as context.
 */
package com.mivorio.dev130378.app295281;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast when no track info could be obtained.
 */
final class Radio40963_TrackInfoToastRunnable implements java.lang.Runnable {

	final Radio40963 outer;

	Radio40963_TrackInfoToastRunnable(Radio40963 radio40963) {
		outer = radio40963;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
