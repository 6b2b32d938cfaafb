/*
 * Removes dialog 3 and shows the unable_to_get_track_info toast on the Radio40965 context. No
 * track-info field is changed and no analytics event is logged.
 */
package com.mivorio.dev130378.app295281;

import android.widget.Toast;

final class Radio40965_TrackInfoToastRunnable implements Runnable
{
	final Radio40965 radio;

	Radio40965_TrackInfoToastRunnable(Radio40965 radio1)
    {
		radio = radio1;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
