/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string. Unlike the
 * error runnable, it sets no track-info fields and shows no dialog 2.
 */
package com.mivorio.dev130378.app295281;

import android.widget.Toast;

final class Radio174277_TrackInfoToastRunnable implements Runnable
{
    final Radio174277 radio;
    
    Radio174277_TrackInfoToastRunnable(Radio174277 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        // The service is passed as the Toast context because this inner class is not a Context
        // itself.
        Toast.makeText(Radio174277_TrackInfoToastRunnable.this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
