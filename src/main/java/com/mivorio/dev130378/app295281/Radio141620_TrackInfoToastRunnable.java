/*
 * Dismisses dialog 3 on Radio141620 and then shows a long toast saying the track info could not be
 * fetched. It reads and changes no other state.
 */
package com.mivorio.dev130378.app295281;

import android.widget.Toast;

/**
 * Used when no track info can be shown at all: closes dialog 3 and shows a message.
 */
final class Radio141620_TrackInfoToastRunnable implements Runnable
{
    final Radio141620 radio;

    Radio141620_TrackInfoToastRunnable(Radio141620 r)
    {
        radio = r;
    }

    @Override
	public final void run() {
        radio.removeDialog(3);

        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
