/*
 * Closes dialog 3 and reports the failure with a long toast, passing radio as the Context. No
 * track fields or flags are changed.
 */
package com.mivorio.dev130378.app295281;

import android.widget.Toast;

final class Radio174278_TrackInfoToastRunnable implements Runnable
{
    Radio174278_TrackInfoToastRunnable(Radio174278 _radio)
    {
        radio = _radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, com.mivorio.dev130378.app295281.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio174278 radio;
}
