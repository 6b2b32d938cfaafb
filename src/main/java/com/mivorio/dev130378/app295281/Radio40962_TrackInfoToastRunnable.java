/*
 * Removes dialog 3 and then shows the unable_to_get_track_info toast with the Radio40962 instance
 * as context. Every track-info field is left as it was.
 */
package com.mivorio.dev130378.app295281;

import android.widget.Toast;

final class Radio40962_TrackInfoToastRunnable
        implements Runnable
{

    final Radio40962 radio;

    Radio40962_TrackInfoToastRunnable(Radio40962 radio1)
    {
        radio = radio1;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // The duration value 1 is Toast.LENGTH_LONG.
        Toast toast = Toast.makeText(radio, R.string.unable_to_get_track_info, 1);
        toast.show();
    }
}
