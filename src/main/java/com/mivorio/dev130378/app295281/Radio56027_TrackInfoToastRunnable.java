/*
 * Shows the failure of a track info request on Radio56027: dialog 3 is removed and a long toast
 * with unable_to_get_track_info appears.
 */
package com.mivorio.dev130378.app295281;

import android.widget.Toast;

final class Radio56027_TrackInfoToastRunnable implements Runnable {

    @Override // java.lang.Runnable
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio56027 radio;

    Radio56027_TrackInfoToastRunnable(Radio56027 radio) {
        super();
        this.radio = radio;
    }
}
