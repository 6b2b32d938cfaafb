/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev130378.app295281;

import android.widget.Toast;

final class TrackInfoToastTask implements Runnable {

    final Radio141614 radio;

    TrackInfoToastTask(final Radio141614 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
