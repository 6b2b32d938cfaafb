/*
 * Ends a track info request on Radio70140 that cannot continue by removing dialog 3 before the
 * toast. The duration argument 1 equals Toast.LENGTH_LONG.
 */
package com.mivorio.dev130378.app295281;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast in place of the track info.
 */
final class Radio70140_TrackInfoToastRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    Radio70140_TrackInfoToastRunnable(Radio70140 radio70140)
    {
        radio = radio70140;
    }

    private final Radio70140 radio;
}
