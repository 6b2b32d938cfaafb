/*
 * Closes dialog 3 on Radio141618 and then shows a long toast saying the track info could not be
 * fetched. No other state changes.
 */
package com.mivorio.dev130378.app295281;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be loaded.
 */
final class Radio141618_TrackInfoToastRunnable implements Runnable {

    final Radio141618 radio;

    Radio141618_TrackInfoToastRunnable(Radio141618 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // removeDialog also discards the dialog instance, so the next showDialog(3) builds a fresh
        // one.
        radio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
