/*
 * Touches no track-info field, neither showingTrackInfo nor infoTask, and logs no analytics event.
 * The string resource is resolved with the Radio40960 instance as context.
 */
package com.mivorio.dev130378.app295281;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of any track info.
 */
final class Radio40960_TrackInfoToastRunnable implements Runnable {
    
    final Radio40960 radio;
    
    Radio40960_TrackInfoToastRunnable(Radio40960 theRadio) {
        radio = theRadio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
