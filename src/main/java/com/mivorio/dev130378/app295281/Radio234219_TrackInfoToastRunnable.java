/*
 * Keeps the activity passed to its constructor and, each time it runs, removes that activity's
 * managed dialog with id 3 before showing a long toast using the activity as context.
 */
package com.mivorio.dev130378.app295281;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Radio234219_TrackInfoToastRunnable implements Runnable {
	final Radio234219 owner;

	Radio234219_TrackInfoToastRunnable(Radio234219 radio234219)
	{
		this.owner = radio234219;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
