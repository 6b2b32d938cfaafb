package com.mivorio.dev130378.app295281;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Radio234219_TrackInfoToastRunnable implements Runnable {
	final Radio234219 this$0;

	Radio234219_TrackInfoToastRunnable(Radio234219 radio234219)
	{
		this.this$0 = radio234219;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
