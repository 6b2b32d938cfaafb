/*
 * Runnable for a failed track info request: it shows a long toast with the
 * unable_to_get_track_info text, using the owner as the Context.
 */
package com.mivorio.dev130378.app295281;

import android.widget.Toast;

final class Radio56025_TrackInfoToastRunnable implements Runnable
{
	final Radio56025 owner;

	Radio56025_TrackInfoToastRunnable(Radio56025 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed before the toast is shown, and no track-info dialog is opened.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
