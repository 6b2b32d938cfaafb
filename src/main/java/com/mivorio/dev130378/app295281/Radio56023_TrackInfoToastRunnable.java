/*
 * Runnable used when track info cannot be fetched for Radio56023: it removes dialog 3 and then
 * shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev130378.app295281;

import android.widget.Toast;

final class Radio56023_TrackInfoToastRunnable
    implements Runnable
{

	final Radio56023 outer;
	
    Radio56023_TrackInfoToastRunnable(Radio56023 paramActivity)
    {
    	outer = paramActivity;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is closed before the toast so that it does not stay open over the failure
        // message.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
