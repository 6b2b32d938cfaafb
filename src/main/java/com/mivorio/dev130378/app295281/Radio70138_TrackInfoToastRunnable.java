package com.mivorio.dev130378.app295281;

import android.widget.Toast;

final class Radio70138_TrackInfoToastRunnable implements Runnable {
	final Radio70138 this$0;

	Radio70138_TrackInfoToastRunnable(final Radio70138 radio70138) {
		this$0 = radio70138;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed before the long toast appears, so it is not left on screen after
		// the failure.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
