/*
 * Runs when track info can't be obtained: it removes dialog 3 from the activity and shows a long
 * toast saying so.
 */
package com.mivorio.dev130378.app295281;

import android.widget.Toast;

final class TrackInfoFailureRunnable
	implements Runnable {
	private final Radio234220 activity;
	TrackInfoFailureRunnable(Radio234220 radio) {
		activity = radio;
	}
	@Override public final void run() {
		activity.removeDialog(3);
		Toast.makeText(
			activity,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		).show();
	}
}
