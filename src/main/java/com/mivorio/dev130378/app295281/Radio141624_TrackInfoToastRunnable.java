/*
 * Final step when no track info is available on Radio141624: it dismisses dialog 3 and shows a
 * long toast, touching no other fields of the activity.
 */
package com.mivorio.dev130378.app295281;

import android.widget.Toast;

/**
 * Removes the loading dialog and shows a toast when no track info could be obtained at all.
 */
final class Radio141624_TrackInfoToastRunnable implements Runnable
{
	final Radio141624 radio;

	Radio141624_TrackInfoToastRunnable(Radio141624 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		// Dismiss the "Loading" dialog
		radio.removeDialog(3);
		Toast.makeText(
			radio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
