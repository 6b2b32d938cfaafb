/*
 * Removes dialog 3 and shows the unable_to_get_track_info toast with the Radio40961 instance as
 * context. No track-info field or analytics event is touched.
 */
package com.mivorio.dev130378.app295281;

import android.widget.Toast;

final class Radio40961_TrackInfoToastRunnable implements Runnable {
    Radio40961_TrackInfoToastRunnable(Radio40961 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Toast duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio40961 radio;
}
